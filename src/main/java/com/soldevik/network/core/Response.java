/*
 * Client-neutral view of an HTTP reply: the status code plus the body as text, as a stream or as a
 * declared length.
 */
package com.soldevik.network.core;

import java.io.IOException;
import java.io.InputStream;

public interface Response {

    public int getCode();

    public String getString() throws IOException;

    public InputStream getInputStream() throws IOException;

    public long getContentLength() throws IOException;

}
