/*
 * Screens each incoming request before it reaches the application and answers with an error page
 * as soon as one check fails. Checks run only when the SENSITIVE_WORD_REG property is set, and in
 * this order: page exclusion, an allowed-method list, Host header validation, a Referer/Origin
 * check for Ajax requests, and a multipart bypass. After that come scans of the body, the
 * parameters and the request URI. `doFilter` drives the sequence, and the private helpers each
 * return a verdict. `httpResponseFailed` writes the rejection and logs it.
 */
package com.evmeren.cas.sso;

import com.evmeren.cas.sso.util.RegExUtil;
import com.evmeren.cas.sso.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.StringUtils;
import org.springframework.web.util.HtmlUtils;

public class ParameterFilter implements Filter {

	private final Log logger = LogFactory.getLog(ParameterFilter.class);

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {

	}

	@Override
	public void destroy() {

	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		String wordReg = Util.getPropertyConfig("SENSITIVE_WORD_REG");
		if (StringUtils.isEmpty(wordReg)) { // 配置信息为Null或空串，则不使用该过滤器
            chain.doFilter(request, response);
			return;
		}

		HttpServletResponse httpResponse = (HttpServletResponse) response;

		HttpServletRequest httpRequest = (HttpServletRequest) request;
		// 排除不需要过滤的页面
		String url = httpRequest.getRequestURL().toString();
		// The exclusion list is matched against the URL with any query part removed.
		if (url.contains("?")) {
			url =  url.substring(0, url.indexOf("?"));
		}
		if (Util.isExcludePage(url)) {
			chain.doFilter(request, response);
			return;
		}

		// 请求方法检测
		String method = httpRequest.getMethod();
		// Only these five methods pass, so methods such as OPTIONS or TRACE get a 403 with a fixed
		// GBK page. That page is written directly rather than through httpResponseFailed, so
		// nothing is logged.
		if (!"GET".equalsIgnoreCase(method)
			&& !"POST".equalsIgnoreCase(method)
			&& !"HEAD".equalsIgnoreCase(method)
			&& !"PUT".equalsIgnoreCase(method)
			&& !"DELETE".equalsIgnoreCase(method)) {
			response.setContentType("text/html;charset=GBK");
			response.setCharacterEncoding("GBK");
            httpResponse.setStatus(HttpServletResponse.SC_FORBIDDEN);
            response.getWriter().print("<font size=6 color=red>对不起，您的请求非法，系统拒绝响应!</font>");
			return;
		}

		// 获取Host, 进行校验
		if (isHost(httpRequest)) {
			String host = httpRequest.getHeader("Host");
			httpResponseFailed(httpRequest, httpResponse, "url: " + url + "  ,host: " + host + "  请勿host请求伪造！");
			return;
		}

		// CSRF 检测，校验 Referer 头
		if (isCSRF(httpRequest)) {
			String referer = httpRequest.getHeader("Referer");
			httpResponseFailed(httpRequest, httpResponse, "url: " + url + " , Referer: " + referer +"  请勿跨站点请求伪造！");
			return;
		}

		String contentType = request.getContentType();
		// Multipart uploads skip the body, parameter and URI scans and the X-Frame-Options header.
		// They have still passed the method, Host and Referer checks above.
		if (contentType != null && contentType.contains("multipart/form-data")) { // 排除上传文件的请求
			chain.doFilter(httpRequest, httpResponse);
			return;
		}

		// 过滤 Request body 中包含的特殊字符
		httpRequest = new OSPHttpServletRequestWrapper(httpRequest);
		StringBuffer buffer = new StringBuffer();
		// The body is checked first, then the parameters, then the URI, and the first failing
		// check decides the response.
		if (httpBodyContainSpecialChar(httpRequest, buffer)) {
			httpResponseFailed(httpRequest, httpResponse, "检查到消息体中存在非法字符: " + buffer.toString());
			return;
		}

		// 过滤请求参数
		if (RegExUtil.mapContainSpecialChar(httpRequest.getParameterMap())) {
			httpResponseFailed(httpRequest, httpResponse, "会话参数存在非法字符！");
			return;
		}

		// 过滤请求的url
		if (RegExUtil.isUrlInValid(httpRequest.getRequestURI())) {
			httpResponseFailed(httpRequest, httpResponse, "请求URL中存在非法字符！");
			return;
		}
		// This header is only added to requests that passed every check.
		httpResponse.setHeader("X-Frame-Options", "SAMEORIGIN");
		chain.doFilter(httpRequest, httpResponse);
	}

	/**
	 * 过滤 request body中的信息
	 * @param request 请求
	 * @param buffer 用于返回包含非法字符的行
	 * @return true:存在非法字符
	 */
	private boolean httpBodyContainSpecialChar(HttpServletRequest request, StringBuffer buffer) {
		// Reading stops at the first line that matches, and only that line goes into buffer. An
		// IOException is treated as a clean body, and the request continues.
		try {
			BufferedReader reader = request.getReader();
			String line;
			while ((line = reader.readLine()) != null) {
				if (RegExUtil.objectContainSpecialChar(line)) {
					buffer.append(line);
					logger.error("检查到消息体中存在非法字符： " + line);
					reader.close();
					return true;
				}
			}
			reader.close();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 响应包装
	 */
	private void httpResponseFailed(HttpServletRequest httpRequest, HttpServletResponse httpResponse, String msg) {
		// Rejections here use status 404, not 403. The logged text is the message with the request
		// URI appended, and the message is HTML-escaped before it is written into the page.
		try {
			logger.error(msg + httpRequest.getRequestURI());
			httpResponse.setStatus(HttpServletResponse.SC_NOT_FOUND);
			httpResponse.setContentType("text/html;charset=utf-8");
			httpResponse.setCharacterEncoding("utf-8");
			httpResponse.getWriter().write(HtmlUtils.htmlEscape(msg));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 判断请求是否有跨站点请求伪造的风险
	 * @param httpRequest 请求
	 * @return true:存在风险
	 */
	private boolean isCSRF(HttpServletRequest httpRequest) {
		String url = httpRequest.getRequestURL().toString();
		String requestedWith = httpRequest.getHeader("X-Requested-With");
		String referer = httpRequest.getHeader("Referer");

		// Only requests with X-Requested-With: XMLHttpRequest are examined, and every other
		// request is treated as not forged.
		if(!"XMLHttpRequest".equalsIgnoreCase(requestedWith)){
			return false;
		}
		if (referer == null) { // Ajax请求没有Referer头，视为有风险
			return true;
		}

		String casServerUrlPrefix = Util.getPropertyConfig("OSP_SSO_casServerUrlPrefix");
		if (!StringUtils.isEmpty(casServerUrlPrefix)) {
			// The CAS prefix setting is a space-separated list. A Referer starting with any entry
			// is accepted without the Origin comparison.
			String[] tempArray = casServerUrlPrefix.split(" ");
			for(String str : tempArray){
				if(referer.startsWith(str)){
					return false;
				}
			}
		}

		String refererHost = referer.split("://")[1].split("/")[0];
		// For a loopback Referer, the host:port must equal that of the request URL, and then the
		// Origin check decides.
		if (referer.contains("127.0.0.")) {
			String urlHost = url.split("://")[1].split("/")[0];
			if (!urlHost.equals(refererHost)) {
				return true;
			}

			return !isOriginValid(httpRequest, referer);
		}

		String hosts = Util.getPropertyConfig("HOST");
		if (!StringUtils.isEmpty(hosts)) {
			// This is a substring test against the raw HOST string, so an entry like
			// "app.local:8080/ctx" accepts the Referer host "app.local:8080".
			if (hosts.contains(refererHost)) {
				return !isOriginValid(httpRequest, referer);
			}
			return true;
		}
		return !isOriginValid(httpRequest, referer);
	}

	/**
	 * 判断Origin和Referer是否匹配
	 * @param httpRequest 请求
	 * @param referer referer头值
	 * @return true:匹配或没有Origin头 false：不匹配
	 */
	private boolean isOriginValid(HttpServletRequest httpRequest, String referer) {
		String origin = httpRequest.getHeader("Origin");
		if(!StringUtils.isEmpty(origin) && !referer.startsWith(origin)) {
			System.out.println("referer is not startsWith Origin");
			System.out.println("Origin: " + origin);
			System.out.println("referer: " + referer);
			return false;
		}
		return true;
	}

	/**
	 * 检验请求的Host头是否是有效的
	 * @param httpRequest 请求
	 * @return true:Host头无效
	 */
	private boolean isHost(HttpServletRequest httpRequest) {
		String requestHost = httpRequest.getHeader("Host");
		if (StringUtils.isEmpty(requestHost)) { // 请求没有Host头，视为无效
			return true;
		}

		if (requestHost.matches("127\\.0\\.0\\.\\d{1,3}(:\\d+)?")) { // 本机地址
			return false;
		}

		String hosts = Util.getPropertyConfig("HOST");
		if (!StringUtils.isEmpty(hosts)) {
			// HOST is comma-separated, and each entry is cut at its first "/". For example,
			// "app.local:8080/ctx,app2" yields ["app.local:8080", "app2"].
			String[] array = hosts.split(",");
			List<String> listRoot = Arrays.asList(array);
			List<String> hostRoot = new ArrayList<>();

			for (String entry : listRoot) {
				String host = entry.split("/")[0];
				hostRoot.add(host);
			}

			// The Host header must equal an entry exactly, port included. When HOST is not
			// configured, any non-empty Host is accepted.
			if (hostRoot.contains(requestHost)) {
				return false;
			}
			return true;
		}

		return false;
	}
}
