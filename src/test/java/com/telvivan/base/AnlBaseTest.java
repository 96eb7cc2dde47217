package com.telvivan.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.telvivan.base.annotation.view.ViewInject;
import com.telvivan.base.http.AjaxCallBack;
import com.telvivan.base.http.AjaxParams;
import com.telvivan.phone.wxb.AppTestBase;
import com.telvivan.phone.wxb.models.EquipmentBean;

import org.junit.Test;

public class AnlBaseTest extends AppTestBase {

	static class Screen {
		@ViewInject(id = 11, click = "onClick")
		private Button button;
		@ViewInject(id = 12)
		static TextView label;
		View clicked;

		public void onClick(View v) {
			clicked = v;
		}
	}

	@Test
	public void injectsPrivateAndStaticFieldsAndWiresClick() {
		LinearLayout root = new LinearLayout(app());
		Button button = new Button(app());
		button.setId(11);
		TextView label = new TextView(app());
		label.setId(12);
		root.addView(button);
		root.addView(label);
		Screen screen = new Screen();
		AnlActivity.initInjectedView(screen, root);
		assertSame(button, screen.button);
		assertSame(label, Screen.label);
		button.performClick();
		assertSame(button, screen.clicked);
	}

	private final String[] request = new String[3];
	private final Object[] result = new Object[3];

	/** A server on the proxy port that records the request and answers with the given code. */
	private HttpServer serve(final int code) throws Exception {
		HttpServer http = HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", ex -> {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream in = ex.getRequestBody();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) != -1;) {
				body.write(buf, 0, n);
			}
			request[0] = ex.getRequestHeaders().getFirst("Content-Type");
			request[1] = body.toString("ISO-8859-1");
			request[2] = ex.getRequestURI().toString();
			byte[] out = "答复".getBytes("UTF-8");
			ex.sendResponseHeaders(code, out.length);
			OutputStream os = ex.getResponseBody();
			os.write(out);
			os.close();
		});
		http.start();
		System.setProperty("http.proxyPort", String.valueOf(http.getAddress().getPort()));
		return http;
	}

	private AjaxCallBack<String> recorder() {
		return new AjaxCallBack<String>() {
			@Override
			public void onSuccess(String t) {
				result[0] = t;
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				result[1] = t;
				result[2] = errorNo;
			}
		};
	}

	@Test
	public void multipartUploadCarriesFieldsAndFileBytes() throws Exception {
		HttpServer http = serve(200);
		try {
			File f = File.createTempFile("avatar", ".png");
			Files.write(f.toPath(), new byte[] { 1, 2, 3, (byte) 0xFF, 0 });
			AjaxParams params = new AjaxParams();
			params.put("userfile", f);
			params.put("token", "t1");
			new AnlHttp().post("http://chat.example/api/user/uploadAvatar", params, recorder());
			waitFor("upload answer", () -> result[0] != null || result[1] != null);
			assertEquals("答复", result[0]);
			assertTrue(request[0], request[0].startsWith("multipart/form-data; boundary="));
			String body = request[1];
			assertTrue(body, body.contains("name=\"token\"\r\n\r\nt1\r\n"));
			assertTrue(body, body.contains("filename=\"" + f.getName() + "\""));
			assertTrue(body, body.contains("\r\n\r\n\u0001\u0002\u0003\u00FF\u0000\r\n--"));
		} finally {
			http.stop(0);
		}
	}

	@Test
	public void non2xxAnswerReachesOnFailure() throws Exception {
		HttpServer http = serve(500);
		try {
			AjaxParams params = new AjaxParams();
			params.put("token", "a b");
			new AnlHttp().get("http://api.example/api/x?p=1", params, recorder());
			waitFor("failure", () -> result[0] != null || result[1] != null);
			assertNull(result[0]);
			assertEquals(500, result[2]);
			assertTrue(request[2], request[2].endsWith("/api/x?p=1&token=a+b"));
		} finally {
			http.stop(0);
		}
	}

	@Test
	public void findAllByWhereAndUpdateHitTheRightRow() {
		AnlDb db = AnlDb.create(app(), "anl_base_test");
		for (String number : new String[] { "1001", "1002", "1003" }) {
			EquipmentBean eb = new EquipmentBean();
			eb.setNumber(number);
			eb.setName("n" + number);
			db.save(eb);
			assertTrue(eb.getId() > 0);
		}
		List<EquipmentBean> found = db.findAllByWhere(EquipmentBean.class, "number = '1002'");
		assertEquals(1, found.size());
		assertEquals("n1002", found.get(0).getName());
		found.get(0).setName("新名");
		db.update(found.get(0), "number = '1002'");
		List<EquipmentBean> all = db.findAll(EquipmentBean.class);
		assertEquals(3, all.size());
		assertEquals("n1001", all.get(0).getName());
		assertEquals("新名", all.get(1).getName());
		assertEquals(found.get(0).getId(), all.get(1).getId());
		assertEquals("n1003", all.get(2).getName());
	}
}
