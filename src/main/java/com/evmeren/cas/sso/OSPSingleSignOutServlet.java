/*
 * Ends a single sign-on session. It notifies each configured application asynchronously, returns a
 * page that posts itself to the CAS logout URL with the configured success URL as service, and
 * invalidates the local session. Configuration is read in init, and GET and POST are handled the
 * same way.
 */
package com.evmeren.cas.sso;

import com.evmeren.cas.sso.util.Util;
import com.evmeren.cas.sso.util.WebcUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.ResponseEntity;
import org.springframework.util.concurrent.ListenableFuture;
import org.springframework.util.concurrent.ListenableFutureCallback;
import org.springframework.web.client.AsyncRestTemplate;

/** 
*  使用场景：
*  注销单点登录，通知配置的子系统退出，并跳转到cas注销页面
*/
public class OSPSingleSignOutServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	
	private String ssoSuccessUrl;
	private String appUrlStr;
	/**
	 * Filled in init from the comma-separated SSO_APP_URL, with each entry trimmed; for example, "
	 * a , b " gives [a, b].
	 */
	private List<String> appUrlList = new ArrayList<>();
	/** 异线程请求对象 **/
	private AsyncRestTemplate asyncRestTemplate= new AsyncRestTemplate();

	@Override
	public void init() throws ServletException {
		//读取配置项
		if (Util.isEmpty(ssoSuccessUrl)) {
			// Read only while still empty, so a later init keeps the first value.
			ssoSuccessUrl = Util.getPropertyFromInitParams("SSO_SUCCESS_URL");
			if (!Util.isEmpty(ssoSuccessUrl)) {
				ssoSuccessUrl = ssoSuccessUrl.trim();
			}
		}
		//读取配置项
		if (Util.isEmpty(appUrlStr)) {
			appUrlStr = Util.getPropertyFromInitParams("SSO_APP_URL");
			if (!Util.isEmpty(appUrlStr)) {
				appUrlList.clear();
				appUrlStr = appUrlStr.trim();
				String[] appUrlArray = appUrlStr.split(",");
				for (String str : appUrlArray) {
					appUrlList.add(str.trim());
				}
			}
		}
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		this.doPost(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		/** 主页面退出后 发消息让  其他系统退出 **/
		String mainPageLogoutIP = WebcUtil.getIpAddr(request);
		// The calls return at once, so the logout page is written without waiting for any
		// application to answer.
		for (String appUrl : appUrlList) {
			sendLoginOut(appUrl, mainPageLogoutIP);
		}
		/** 主页面退出后 发消息让  其他系统退出 **/
		final String ssoLogoutUrl = Util.findMatchingCasServerUrlPrefix(request) + "logout";
		final PrintWriter writer = response.getWriter();
		writer.println("<html><head><script type='text/javascript'>function logout(){document.logoutForm.submit();}" + "</script></head>");
		// The form submits on load, sending the browser to CAS logout with the success URL as the
		// service to return to.
		writer.println("<body onload='logout();'><form name='logoutForm' action='" + ssoLogoutUrl + "?service=" + ssoSuccessUrl + "' method='post'></form></body>");
		writer.println("</html>");

		// getSession(false) avoids creating a session just to discard it.
		if (request.getSession(false) != null) {
			request.getSession(false).invalidate();
		}
	}
	/** 发起单点登出请求 **/
	private void sendLoginOut(String appUrl, String mainPageLogoutIP) {
		// Each application receives the caller's IP as mainPageLogoutIP on its mainPageLogout
		// path.
		ListenableFuture<ResponseEntity<String>> future = asyncRestTemplate.getForEntity(appUrl+"/mainPageLogout?mainPageLogoutIP="+mainPageLogoutIP, String.class);
		StringBuffer buffer = new StringBuffer();
		future.addCallback(new ListenableFutureCallback<ResponseEntity<String>>() {
			@Override
			public void onFailure(Throwable ex) {
				// A failure is printed with the application URL and the exception, and no retry is
				// made.
				buffer.append("单点退出消息处理  失败！").append(appUrl);
				System.out.println(buffer.append(" ").append(ex).toString());
			}

			@Override
			public void onSuccess(ResponseEntity<String> result) {
				buffer.append("单点退出消息处理  成功！").append(appUrl);
			}
		});
	}
	
}
