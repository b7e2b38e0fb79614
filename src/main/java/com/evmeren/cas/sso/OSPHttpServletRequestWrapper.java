/*
 * Reads the whole request body into memory once, then serves it again from a byte array. Filters
 * can inspect the body and the controller still receives it intact. The constructor must run
 * before anything else consumes the original stream. Every later getInputStream or getReader call
 * starts again at byte zero.
 */
package com.evmeren.cas.sso;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.springframework.util.StreamUtils;

/**
 * 缓存请求体，使过滤器检查之后控制器仍可读取完整的请求体
 */
public class OSPHttpServletRequestWrapper extends HttpServletRequestWrapper {

    /**
     * The complete body, kept for the lifetime of the request; it is never modified after
     * construction.
     */
    private final byte[] body;

    public OSPHttpServletRequestWrapper(HttpServletRequest request) throws IOException {
        super(request);
        // 先解析参数，POST表单的参数才能进入getParameterMap()
        request.getParameterMap();
        // Reads until end of stream, so a large upload is held entirely in memory. An IOException
        // here makes the wrapper's constructor throw.
        body = StreamUtils.copyToByteArray(request.getInputStream());
    }

    @Override
    public ServletInputStream getInputStream() {
        // A new ByteArrayInputStream on every call, so each reader starts at the first byte and
        // does not see another reader's position.
        final ByteArrayInputStream input = new ByteArrayInputStream(body);
        return new ServletInputStream() {
            @Override
            public int read() {
                // Returns -1 once all cached bytes have been read, as the InputStream contract
                // requires.
                return input.read();
            }

            @Override
            public boolean isFinished() {
                return input.available() == 0;
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setReadListener(ReadListener readListener) {
                // Non-blocking async reads are not supported; a caller that registers a
                // ReadListener gets this exception.
                throw new UnsupportedOperationException();
            }
        };
    }

    @Override
    public BufferedReader getReader() {
        String encoding = getCharacterEncoding();
        // Falls back to UTF-8 when the request names no encoding. An unknown or malformed encoding
        // name makes Charset.forName throw.
        Charset charset = encoding == null ? StandardCharsets.UTF_8 : Charset.forName(encoding);
        return new BufferedReader(new InputStreamReader(getInputStream(), charset));
    }
}
