/*
 * Authorizes each request against a remote permission service and lets it through only when the
 * service grants access. Excluded pages and the CAS transfer path pass untouched. For other
 * requests, the URI is normalized to at most two path levels, and the login name is read from the
 * CAS assertion stored in the session. That name and URI are then posted as JSON to the configured
 * SECURITY_INTERFACE. On denial, an operation log entry is posted to the same service, and the
 * client receives a 403.
 */
package com.evmeren.cas.sso;

import com.alibaba.fastjson.JSONObject;
import com.evmeren.cas.sso.config.CasProperties;
import com.evmeren.cas.sso.util.SpringContext;
import com.evmeren.cas.sso.util.Util;
import com.evmeren.cas.sso.util.WebcUtil;
import com.evmeren.cas.sso.util.WrappedResult;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URLDecoder;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.HtmlUtils;

/**
 * 调用权限接口校验请求的URI，如果没有权限则拒绝资源访问，如果有权限则放行
 */
public class SecurityFilter implements Filter {

	/**
	 * This is looked up from the Spring context on the first call to postForObject and reused
	 * afterwards.
	 */
	private RestTemplate restTemplate;

	public void destroy() {

	}
	/**
	 * Guards the one-time lookup of restTemplate.
	 */
	private Object lock = new Object();

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
		throws IOException, ServletException {

		HttpServletRequest httpRequest = (HttpServletRequest) request;
		HttpServletResponse httpResponse = (HttpServletResponse) response;

		String url = httpRequest.getRequestURL().toString();
		if (url.contains("?")) {
			url =  url.substring(0, url.indexOf("?"));
		}

		// The transfer path is checked on servlet path plus path info, separately from the page
		// exclusion list.
		if (Util.isExcludePage(url) || isTransferPath(httpRequest)) {
			chain.doFilter(httpRequest, httpResponse);
			return;
		}
		// 获取URI
		String uri = httpRequest.getRequestURI();

		System.out.println("uri: " + uri);
		// For example, "//app//menu/list/detail/" becomes "/app/menu/list/detail" and then, after
		// the segment cut, "/app/menu". The length check keeps a bare "/" unchanged.
		uri = uri.replaceAll("/{2,}", "/"); // 将URI中的重复的"/"替换为单个
		if (uri.length() > 1 && uri.endsWith("/")) { // 去掉url最后的"/"
			uri = uri.substring(0, uri.length() - 1);
		}

		// url只需要两级路径
		String[] segments = uri.substring(1).split("/");
		if (segments.length > 2) {
			uri = "/" + segments[0] + "/" + segments[1];
		}

		CasProperties casProperties = SpringContext.getBean(CasProperties.class);
		String casType = casProperties.getOSP_SSO_casServerType();

		String loginName = "";

		// The ISC server type stores a URL-encoded JSON principal name, so it needs its own
		// extraction. All other types use the raw principal name.
		if (!StringUtils.isEmpty(casType) && "ISC".equals(casType)) {
			loginName = getIscLoginName(httpRequest);
		} else {
			loginName = getLoginName(httpRequest);
		}

		// 判断是否登录，没有获取到登录用户则拒绝访问
		if (StringUtils.isEmpty(loginName)) {
			httpResponseFailed(httpRequest, httpResponse, "未获取到登录用户！");
			return;
		}

		String interfaceAddress = casProperties.getSECURITY_INTERFACE();
		if (interfaceAddress == null || "".equals(interfaceAddress)) {
			String res = "缺少SECURITY_INTERFACE配置项";
			httpResponseFailed(httpRequest, httpResponse, res);
			return;
		}

		// On denial, the log write's result is only printed, and the 403 is sent whether or not
		// the log succeeded.
		if (!getActionAuth(httpRequest, loginName, uri, interfaceAddress)) {
			// 写入系统日志
			String  ip = getIpAddr(httpRequest);
			StringBuffer buffer = new StringBuffer();
			final String optTypeMenu = "1011";
			String optContent = "请勿越权访问";
			// Login name and IP go through toJSONString so quotes in them are escaped. optType and
			// optContent are fixed values.
			buffer.append("{\"loginName\":").append(JSONObject.toJSONString(loginName)).append(",\"optType\":\"").append(optTypeMenu).append("\",\"optContent\":\"").append(optContent).append("\",\"ip\":").append(JSONObject.toJSONString(ip)).append("}");
			WrappedResult wrappedResult=postForObject(interfaceAddress +"/security/auth/writeOptLog",
				buffer.toString(),WrappedResult.class);

			if(!wrappedResult.isSuccessful())
			{
				System.out.println("=========写入日志失败："+wrappedResult.getResultHint());
			}

			httpResponseFailed(httpRequest, httpResponse, loginName + " 不具有资源访问权限！" + url);
		} else {
			chain.doFilter(httpRequest, httpResponse);
			return;
		}
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {

	}

	/**
	 * All trailing slashes are stripped after collapsing duplicates, so
	 * "/x/casController/transfer//" still matches.
	 */
	private boolean isTransferPath(HttpServletRequest request) {
		String servletPath = request.getServletPath();
		String pathInfo = request.getPathInfo();
		String path = (servletPath == null ? "" : servletPath) + (pathInfo == null ? "" : pathInfo);
		path = path.replaceAll("/{2,}", "/");
		while (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		return path.endsWith("/casController/transfer");
	}

	/**
	 * 调用权限接口校验用户对url的访问权限
	 * @return true:有权限
	 */
	private boolean getActionAuth(HttpServletRequest request, String loginName, String uri, String interfaceAddress) {
		StringBuffer buffer = new StringBuffer();
		// The body carries the normalized two-level URI, not the full request path.
		buffer.append("{\"loginName\":").append(JSONObject.toJSONString(loginName)).append(",\"url\":").append(JSONObject.toJSONString(uri)).append("}");
		String authUrl = interfaceAddress + "/security/auth/hasRestAcessAuth";
		System.out.println("获取菜单资源接口url:" + authUrl);
		WrappedResult wrappedResult = postForObject(authUrl, buffer.toString(), WrappedResult.class);
		// A failed service call is treated as no permission.
		if (wrappedResult.isSuccessful()) {
			return (Boolean) wrappedResult.getResultValue();
		} else {
			System.out.println("hasActionAuth调用失败：" + wrappedResult.getResultHint());
		}
		return  false;
	}

	private String getIscLoginName(HttpServletRequest request) {
		if (request.getSession(false) != null) {
			try {
				HttpSession session = request.getSession(false);
				// 得到Assertion
				Object assertion = session.getAttribute("_const_cas_assertion_");

				// The assertion and principal are read reflectively, so any missing attribute or
				// method throws. That exception is caught below and yields null.
				Method getPrincipalMethod = assertion.getClass().getMethod("getPrincipal");
				Object principal = getPrincipalMethod.invoke(assertion);

				Method getNameMethod = principal.getClass().getMethod("getName");
				String loginName = (String)getNameMethod.invoke(principal);
				System.out.println("loginName:"+ loginName);
				// The principal name is URL-decoded, parsed as JSON, and the iscUserSourceId field
				// becomes the login name.
				JSONObject jsonObj = JSONObject.parseObject(URLDecoder.decode(loginName,"utf-8"));
				loginName = jsonObj.getString("iscUserSourceId");
				return loginName;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		} else {
			return null;
		}
	}

	public String getLoginName(HttpServletRequest request) {
		if (request.getSession(false) != null) {
			String loginName = null;
			// The assertion is read reflectively like the ISC path, but an exception here leaves
			// loginName null instead of returning early.
			HttpSession session = request.getSession();
			Object assertion = session.getAttribute("_const_cas_assertion_");
			try {
				Method getPrincipalMethod = assertion.getClass().getMethod("getPrincipal");
				Object principal = getPrincipalMethod.invoke(assertion);

				Method getNameMethod = principal.getClass().getMethod("getName");
				loginName = (String) getNameMethod.invoke(principal);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return loginName;
		} else {
			return null;
		}
	}

	/**
	 * 响应处理
	 */
	private void httpResponseFailed(HttpServletRequest httpRequest, HttpServletResponse httpResponse, String msg) {
		// Rejections here use status 403, with the message HTML-escaped.
		try {
			httpResponse.setStatus(HttpServletResponse.SC_FORBIDDEN);
			httpResponse.setContentType("text/html;charset=utf-8");
			httpResponse.setCharacterEncoding("utf-8");
			httpResponse.getWriter().write(HtmlUtils.htmlEscape(msg));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The body is a prebuilt JSON string, sent with a UTF-8 JSON content type.
	 */
	private HttpEntity<Object> createAuthInfoHeader(Object request) {
		HttpHeaders headers = new HttpHeaders();
		MediaType type = MediaType.APPLICATION_JSON_UTF8;
		headers.setContentType(type);
		HttpEntity<Object> entity = new HttpEntity<>(request, headers);
		return entity;
	}

	private <T> T postForObject(String url, Object request, Class<T> clazz) {
		HttpEntity<Object> entity = createAuthInfoHeader(request);
		// The inner re-check under the lock stops threads that raced past the outer check from
		// fetching the bean again.
		if (restTemplate == null) {
			synchronized (lock) {
				if (restTemplate == null) {
					restTemplate = (RestTemplate) SpringContext.getBean("casRestTemplate");
				}
			}
		}
		return restTemplate.postForObject(url, entity, clazz);
	}

	/**
	 * 获取客户端IP，优先取X-Real-IP头
	 */
	public String getIpAddr(HttpServletRequest request) {
		return WebcUtil.getIpAddr(request);
	}

}
