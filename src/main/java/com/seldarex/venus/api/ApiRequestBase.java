/*
 * Adds to BaseRequest a setter that stores the paging position as the request parameter named
 * offset.
 */
package com.seldarex.venus.api;

/**
 * Base of the list requests that are paged by offset. The caller keeps the request and sends the
 * offset of the last reply back with the next get.
 */
public abstract class ApiRequestBase extends BaseRequest {

    public void setOffset(int offset) {
        setParam("offset", offset);
    }
}
