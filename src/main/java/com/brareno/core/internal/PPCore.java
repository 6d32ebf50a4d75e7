package com.brareno.core.internal;

import android.content.Context;
import android.os.Handler;

import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.ErrorCode;
import com.brareno.core.PPConfig;
import com.brareno.core.exception.ApiFailException;
import com.brareno.core.internal.request.CompositeReqItem;
import com.brareno.core.internal.request.CompositeUrlRequest;
import com.brareno.core.internal.request.HttpMethod;
import com.brareno.core.internal.request.RequestFactory;
import com.brareno.core.internal.request.dto.CompositeRespItem;
import com.brareno.core.internal.util.Util;
import com.brareno.core.model.Member;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds the config, the signed-in member and its access token, and calls the PP API server.
 * Calls run off the main thread; their callbacks are answered on the main thread.
 */
public class PPCore {
	private static final int TIMEOUT_MS = 15000;
	private static final PPCore instance = new PPCore();

	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private Handler mainHandler;
	private PPConfig config;
	private String accessToken;
	private Member loginMember;

	public static PPCore getInstance() {
		return instance;
	}

	public void init(Context context, PPConfig config) {
		this.config = config;
		mainHandler = new Handler(context.getMainLooper());
	}

	public PPConfig getConfig() {
		return config;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public Member getLoginMember() {
		return loginMember;
	}

	/**
	 * Sends the items in one request and answers a map of their answers by item id, on handler or,
	 * when it is null, on the main thread. Every item also carries the app id and, once signed in,
	 * the access token.
	 */
	public void executeCompositeReq(final ApiCallbackAdapter<Map<String, CompositeRespItem>> callback,
			final CompositeUrlRequest request, Handler handler) {
		final Handler answer = handler != null ? handler : mainHandler;
		final String token = accessToken;
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					final Map<String, CompositeRespItem> result = send(request, token);
					answer.post(new Runnable() {
						@Override
						public void run() {
							callback.onSuccess(result);
						}
					});
				} catch (final Exception e) {
					answer.post(new Runnable() {
						@Override
						public void run() {
							callback.onError(e);
						}
					});
				}
			}
		});
	}

	/**
	 * Signs in with an SNS service's token. On success PPCore holds the member and its access
	 * token. With connect, the SNS account is linked to the member already signed in.
	 */
	public void externLogin(final ApiCallbackAdapter<Member> callback, String sns, String token, String secret,
			boolean connect) {
		CompositeUrlRequest request = new CompositeUrlRequest(HttpMethod.POST);
		request.addReqItem(new CompositeReqItem("login", RequestFactory.EXTERN_LOGIN,
				Util.newMap("sns", sns, "token", token, "secret", secret, "connect", connect)));
		executeCompositeReq(new ApiCallbackAdapter<Map<String, CompositeRespItem>>() {
			@Override
			public void onSuccess(Map<String, CompositeRespItem> result) {
				JSONObject login = (JSONObject) result.get("login").getResultObject();
				accessToken = login.optString("access_token");
				loginMember = new Member(login.optString("nickname"));
				callback.onSuccess(loginMember);
			}

			@Override
			public void onError(Throwable error) {
				callback.onError(error);
			}
		}, request, null);
	}

	private Map<String, CompositeRespItem> send(CompositeUrlRequest request, String token) throws Exception {
		Map<String, Object> items = new HashMap<String, Object>();
		for (CompositeReqItem item : request.items) {
			Map<String, Object> params = Util.newMap("app_id", config.appId, "access_token", token);
			params.putAll(item.params);
			items.put(item.id, item.request.path + "?" + toQuery(params));
		}
		String query = toQuery(items);

		boolean post = request.method == HttpMethod.POST;
		HttpURLConnection conn = (HttpURLConnection) new URL(config.apiUrl + "/composite"
				+ (post ? "" : "?" + query)).openConnection();
		conn.setConnectTimeout(TIMEOUT_MS);
		conn.setReadTimeout(TIMEOUT_MS);
		conn.setRequestMethod(request.method.name());
		if (post) {
			conn.setDoOutput(true);
			OutputStream out = conn.getOutputStream();
			out.write(query.getBytes("UTF-8"));
			out.close();
		}
		int status = conn.getResponseCode();
		InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
		JSONObject reply = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
		conn.disconnect();
		if (status != HttpURLConnection.HTTP_OK) {
			throw new ApiFailException(ErrorCode.API_ERR_SERVER, reply.optString("error"));
		}

		Map<String, CompositeRespItem> result = new HashMap<String, CompositeRespItem>();
		for (CompositeReqItem item : request.items) {
			result.put(item.id, new CompositeRespItem(item.request.parse(reply.getJSONObject(item.id))));
		}
		return result;
	}

	/** Form-encodes the entries that have a value. */
	private static String toQuery(Map<String, Object> params) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Object> e : params.entrySet()) {
			if (e.getValue() == null) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
		}
		return sb.toString();
	}
}
