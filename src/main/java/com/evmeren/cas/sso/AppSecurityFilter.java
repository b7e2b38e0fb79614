/*
 * Blocks requests from users who, after CAS sign-in, hold a controlled administrator role, and
 * answers them with a 403 message. doFilter reads the login name from the CAS assertion in the
 * session, maps it to a user id through the security interface, then asks that interface for the
 * user's roles. ISC servers wrap the principal name as URL-encoded JSON. The REST client is
 * fetched lazily from the Spring context on first use and shared by later requests. A refused user
 * with a known id also triggers a log write before the 403 is sent.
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
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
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

/**
 * 单点登录拦截器，到cas认证后，判断该用户是否拥有受控制的管理员角色，如果有则不让访问
 */
public class AppSecurityFilter implements Filter {
	/**
	 * Null until the first postForObject call resolves it, so read it only through that method.
	 */
	private RestTemplate restTemplate;

	@Override
	public void destroy() {
	}

	/**
	 * Guards the one-time lookup of restTemplate so that concurrent first requests resolve it only
	 * once.
	 */
	private Object lock = new Object();

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		HttpServletResponse httpResponse = (HttpServletResponse) response;
		String url = httpRequest.getRequestURL().toString();
		// Cuts everything from the first '?' so the exclusion checks see only the path.
		if (url.contains("?")) {
			url = url.substring(0, url.indexOf("?"));
		}
		// Excluded pages and the transfer endpoint skip the identity and role checks entirely.
		if (Util.isExcludePage(url) || url.contains("/casController/transfer")) {
			chain.doFilter(httpRequest, httpResponse);
			return;
		}
		String loginName = "";
		CasProperties casProperties = SpringContext.getBean(CasProperties.class);
		String casType = casProperties.getOSP_SSO_casServerType();
		// Only the exact value ISC selects the JSON-wrapped principal format; an empty or other
		// value reads the plain principal name.
		if (!StringUtils.isEmpty(casType) && "ISC".equals(casType)) {
			loginName = getIscLoginName(httpRequest);
		} else {
			loginName = getLoginName(httpRequest);
		}
		// Covers both null and empty, so a request with no session or no assertion stops here with
		// a 403.
		if (StringUtils.isEmpty(loginName)) {
			httpResponseFailed(httpRequest, httpResponse, "未获取到登录用户！");
			return;
		}
		// 从cas自身配置里获取权限接口需要的路径
		String interfaceAddress = casProperties.getSECURITY_INTERFACE();
		System.out.println("getSECURITY_INTERFACE:" + interfaceAddress);
		if (interfaceAddress == null || "".equals(interfaceAddress)) {
			String res = "缺少interfaceAddress配置项";
			httpResponseFailed(httpRequest, httpResponse, res);
			return;
		}
		if (loginName == null) {
			httpResponseFailed(httpRequest, httpResponse, "未获取到登录用户！");
			return;
		}
		// 通过loginname 获取userid
		String userid = getLoginId(loginName, interfaceAddress);
		// A failed id lookup and a controlled role both refuse the request, but only a known user
		// gets a log entry. For example, userid 42 with role 用户管理员 is logged and then refused,
		// while a null userid falls through to the message below.
		if (userid == null || getRoleByUserID(httpRequest, userid, interfaceAddress)) {
			/** 记录日志 **/
			if (userid != null) {
				String ip = this.getIpAddr(httpRequest);
				// The true flag makes fastjson keep insertion order, so the fields are serialized
				// in the order they are put.
				JSONObject logParams = new JSONObject(true);
				logParams.put("loginName", loginName);
				logParams.put("optType", "1011"); // 操作类型1011代表越权访问
				logParams.put("optContent", "请勿越权访问");
				logParams.put("ip", ip);

				WrappedResult wrappedResult = postForObject(interfaceAddress + "/security/auth/writeOptLog", logParams.toJSONString(),
						WrappedResult.class);
				// A failed log write is only printed; the request is still refused.
				if (!wrappedResult.isSuccessful()) {
					System.out.println("=========写入日志失败：" + wrappedResult.getResultHint());
				}
				/** 记录日志 End **/
				httpResponseFailed(httpRequest, httpResponse, "请勿越权访问！");
				return;
			}
			// Reached only when userid is null, meaning the user lookup did not succeed.
			String res = "获取单点loginName失败";
			httpResponseFailed(httpRequest, httpResponse, res);
			return;
		}
		chain.doFilter(httpRequest, httpResponse);
	}

	/**
	 * 以403状态返回提示信息
	 */
	private void httpResponseFailed(HttpServletRequest request, HttpServletResponse httpResponse, String msg) {
		// Any failure while writing is printed and swallowed, so callers still return without
		// passing the request on.
		try {
			httpResponse.setStatus(HttpServletResponse.SC_FORBIDDEN);
			httpResponse.setContentType("text/html;charset=utf-8");
			httpResponse.setCharacterEncoding("utf-8");
			httpResponse.getWriter().write(msg);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private HttpEntity<Object> createAuthInfoHeader(Object request) {
		final HttpHeaders headers = new HttpHeaders();
		// Every caller passes a body that is already a JSON string, so only the content type needs
		// setting here.
		headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
		final HttpEntity<Object> entity = new HttpEntity<Object>(request, headers);
		return entity;
	}

	/*
	 * 判断用户是否拥有受控制的管理员角色；接口无法访问时也返回true
	 */
	private Boolean getRoleByUserID(HttpServletRequest request, String userID, String interfaceAddress) {
		StringBuffer buffer = new StringBuffer();
		// The JSON is built by hand: userID is inserted verbatim next to a fixed appID.
		buffer.append("{\"userID\":\"").append(userID)
				.append("\",\"appID\":\"").append("8a10fb5e41c938710141c94331500004").append("\"}");
		String authUrl = interfaceAddress + "/security/auth/getRoleByUserID";
		System.out.println("权限接口路径authUrl：" + authUrl);
		WrappedResult wrappedResult = postForObject(authUrl, buffer.toString(), WrappedResult.class);
		if (!wrappedResult.isSuccessful()) {
			System.out.println("接口getRoleByUserID无法访问，请检查接口地址是否正确：" + authUrl);
			return true;
		}
		// The result value is read as a list of maps, each carrying a roleName entry.
		List resultValue = (List) wrappedResult.getResultValue();
		for (int i = 0; i < resultValue.size(); i++) {
			Map<String, String> userMap = (Map<String, String>) resultValue.get(i);
			String roleName = userMap.get("roleName");
			System.out.println("获取的roleName：" + roleName);
			// Any one of the three controlled role names refuses access; an empty list ends the
			// loop and returns false, which lets the request through.
			if (roleName.equals("系统管理员") || roleName.equals("审计管理员") || roleName.equals("用户管理员")) {
				System.out.println("得到了受控制的角色:" + roleName);
				return true;
			}
		}
		return false;
	}

	/**
	 * Posts the body as JSON and maps the response to clazz. The first call resolves
	 * casRestTemplate from Spring through a double-checked null test under lock.
	 */
	private <T> T postForObject(final String url, final Object request, Class<T> clazz) {
		final HttpEntity<Object> entity = createAuthInfoHeader(request);
		if (this.restTemplate == null) {
			synchronized (this.lock) {
				if (this.restTemplate == null) {
					this.restTemplate = (RestTemplate) SpringContext.getBean("casRestTemplate");
				}
			}
		}
		return this.restTemplate.postForObject(url, entity, clazz);
	}

	/**
	 * 通过当前loginname 获取userId
	 */
	public String getLoginId(String loginName, String interfaceAddress) {
		// The body is {"loginName":"<name>"}. On success the result value is read as one map whose
		// id entry is the user id; otherwise null is returned.
		StringBuffer buffer = new StringBuffer();
		buffer.append("{\"loginName\":\"").append(loginName).append("\"}");
		String authUrl = interfaceAddress + "/security/auth/getUsersByLoginName";
		System.out.println("权限接口路径authUrl：" + authUrl);

		WrappedResult wrappedResult = postForObject(authUrl, buffer.toString(), WrappedResult.class);
		if (wrappedResult.isSuccessful()) {
			Map<String, String> userMap = (Map<String, String>) wrappedResult.getResultValue();
			String userid = userMap.get("id");
			System.out.println("获取的userid：" + userid);
			return userid;
		}
		return null;
	}

	/**
	 * ISC类型的cas通过此方式获取登录名
	 * 
	 * @param request
	 * @return
	 */
	private String getIscLoginName(HttpServletRequest request) {
		// Only an existing session is read; no session is created here.
		if (request.getSession(false) != null) {
			try {
				HttpSession session = request.getSession(false);
				// 通过反射读取cas断言中的登录名
				Object assertion = session.getAttribute("_const_cas_assertion_");
				// Reflection reads the assertion without naming its class, which requires public
				// getPrincipal and getName methods on the runtime objects.
				Method getPrincipalMethod = assertion.getClass().getMethod("getPrincipal");
				Object principal = getPrincipalMethod.invoke(assertion);
				Method getNameMethod = principal.getClass().getMethod("getName");
				String loginName = (String) getNameMethod.invoke(principal);
				System.out.println("loginName:" + loginName);
				// The name is URL-decoded and parsed as JSON, and the login name is its
				// iscUserSourceId field. A missing assertion or malformed JSON lands in the catch
				// and yields null.
				JSONObject jsonObj = JSONObject.parseObject(URLDecoder.decode(loginName, "utf-8"));
				loginName = jsonObj.getString("iscUserSourceId");
				return loginName;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * 通过session获取loginName
	 * 
	 * @param request
	 * @return
	 */
	public String getLoginName(HttpServletRequest request) {
		if (request.getSession(false) != null) {
			String loginName = null;
			// A session is known to exist here, so this returns that session and does not create a
			// new one.
			HttpSession session = request.getSession();
			Object assertion = session.getAttribute("_const_cas_assertion_");
			// A missing assertion throws inside the try, which is printed and leaves loginName
			// null.
			try {
				Method getPrincipalMethod = assertion.getClass().getMethod("getPrincipal");
				Object principal = getPrincipalMethod.invoke(assertion);
				Method getNameMethod = principal.getClass().getMethod("getName");
				loginName = (String) getNameMethod.invoke(principal);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return loginName;
		}
		return null;
	}

	/** 取得ip **/
	public String getIpAddr(HttpServletRequest request) {
		return WebcUtil.getIpAddr(request);
	}
}
