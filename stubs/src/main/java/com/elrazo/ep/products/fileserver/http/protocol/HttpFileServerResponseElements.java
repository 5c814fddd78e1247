package com.elrazo.ep.products.fileserver.http.protocol;

/**
 * Stand-in for the interface of the same name of the maker's HTTP file server, which can't be had.
 * The client uses none of its members, so it is empty.
 */
public interface HttpFileServerResponseElements {
}
