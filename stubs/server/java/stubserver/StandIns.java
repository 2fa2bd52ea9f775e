// Plain stand-ins of the app's content/user server: sign-in (accepts any login), billing and play auth (unpaid unless data.xml says free or a test marked the id paid; so is a boss-pay order), ads (none), upgrade (data.xml's version, offered when newer), FAQ, feedback, messages (from data.xml), weather, speed test and reports.
package stubserver;

import stubserver.StubServer.Req;

import org.w3c.dom.Element;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

final class StandIns {
	private static final String OK = "300000";
	private static final String[] FEEDBACK_OPTIONS = {"播放卡顿", "画面不清晰", "节目缺失", "其他问题"};
	private final Content content;
	private final AtomicInteger serial = new AtomicInteger(1);

	StandIns(Content content) {
		this.content = content;
	}

	void register(Map<String, Function<Req, String>> funcs) {
		// sign-in
		funcs.put("scaaa_user_login", this::login);
		funcs.put("scaaa_auth_token", r -> tokenValid(r) ? result(OK).toString() : result("300001", "300103").toString());
		funcs.put("scaaa_refresh_token", this::refreshToken);
		funcs.put("scaaa_get_user_info", r -> user(result(OK), r.p("nns_user_id"), r).toString());
		funcs.put("scaaa_get_login_scan_code", r -> result(OK).open("data")
				.leaves("url", r.base + "/web/login?ticket=T" + serial.get(), "ticket", "T" + serial.getAndIncrement()).toString());
		for (String func : new String[] {"scaaa_user_logout", "scaaa_register_user", "scaaa_get_verify_code_by_mobile",
				"scaaa_user_exist", "scaaa_confirm_reset_user_password", "scaaa_modify_user_password", "scaaa_reset_user_password",
				"scaaa_product_unsubscribe"}) {
			funcs.put(func, r -> result(OK).toString());
		}
		// billing and play auth
		funcs.put("check_auth_by_media", r -> playAuth(r, false));
		funcs.put("check_auth_and_get_media_by_media", r -> playAuth(r, true));
		funcs.put("apply_preview_play", r -> playAuth(r, true));
		funcs.put("scaaa_get_buy_product_list", this::products);
		funcs.put("scaaa_get_ordered_product_list", r -> result(OK).open("user_product").close().open("device_product").toString());
		funcs.put("get_public_image", r -> new Xml("r").open("il").toString());
		funcs.put("get_pay_channel_list", this::payChannels);
		funcs.put("create_pay_order", this::payOrder);
		funcs.put("weixinpay_scan_pay", r -> result(OK).leaves("qrcode_url", r.base + "/web/pay?order=" + r.p("nns_order_id")).toString());
		funcs.put("business_status_query", r -> result(OK).open("data").leaves("status",
				StubServer.PAID.contains(r.p("nns_business_id")) || StubServer.PAID.contains(r.p("nns_product_id")) ? "310001" : "310000").toString());
		funcs.put("scaaa_get_product_discount_list", this::discounts);
		funcs.put("scaaa_get_user_bill_info", r -> result(OK).open("bill_list").toString());
		funcs.put("scaaa_apply_buy_overseas_product", r -> result(OK, "300009").toString());
		// no payments: an empty reply, which the consume record page shows as its empty state
		funcs.put("get_user_pay_list", r -> new Xml("r").toString());
		// ads: none
		for (String func : new String[] {"get_event_ad_info", "get_ad_info_by_ad_pos", "get_ad_info_by_video_id"}) {
			funcs.put(func, r -> new Xml("r").toString());
		}
		// upgrade: data.xml's newest version, offered (state 0) when it is above the app's nns_version
		funcs.put("check_update", this::upgrade);
		// FAQ, feedback, messages, weather, speed test, reports
		funcs.put("get_faq", r -> new Xml("r").open("faq").open("i").leaves("question", "播放卡顿怎么办？",
				"answer", "请检查网络连接，或在设置中进行网络检测。").toString());
		funcs.put("get_user_feedback", r -> {
			Xml x = new Xml("r").open("item");
			for (String option : FEEDBACK_OPTIONS) {
				x.open("i").leaves("content", option).close();
			}
			return x.toString();
		});
		funcs.put("get_message_info", this::messages);
		funcs.put("get_weather", r -> new Xml("r").attrs("name", "本地", "current_time", Content.format("yyyy-MM-dd", System.currentTimeMillis()),
				"current_week", Content.format("EEEE", System.currentTimeMillis()), "dress", "适宜", "zwx", "弱")
				.open("d").attrs("temp_low", "12", "temp_high", "22", "desc", "晴", "wind", "微风", "img_url", r.img("sun", "s"),
						"img_url1", r.img("sun", "s"), "img_url2", r.img("sun", "s")).toString());
		// one of the options offered, sent by the app as nns_question_id; shown as reports are
		funcs.put("report_fault", r -> {
			System.out.println("server stand-in took feedback (report_fault): nns_question_id=" + r.p("nns_question_id"));
			return Arrays.asList(FEEDBACK_OPTIONS).contains(r.p("nns_question_id")) ? result(OK).toString() : result("300001").toString();
		});
		funcs.put("get_test_speed", r -> {
			Xml x = new Xml("r");
			for (Element s : content.all("speed")) {
				x.open("g").attr("type", s.getAttribute("type")).open("s").attrs("id", s.getAttribute("id"), "name", s.getAttribute("name"),
						"url", r.base + "/speed/" + s.getAttribute("id"), "max_time", s.getAttribute("max_time")).close().close();
			}
			return x.toString();
		});
		funcs.put("n602_a_1", this::report);
		funcs.put("n603_a_4", this::report);
	}

	/** A reply root holding result/{state,sub_state,reason}. */
	private static Xml result(String state) {
		return result(state, state);
	}

	private static Xml result(String state, String subState) {
		return new Xml("r").open("result").leaves("state", state, "sub_state", subState, "reason", OK.equals(state) ? "ok" : "failed").close();
	}

	/** The token this stand-in hands out to a user; it stays valid for as long as the user keeps it. */
	private static String token(String userId) {
		return "wt_" + userId;
	}

	private static boolean tokenValid(Req r) {
		return !r.p("nns_user_id").isEmpty() && token(r.p("nns_user_id")).equals(r.p("nns_webtoken"));
	}

	/** n22_a_1: data.xml's upgrade, state 0 with the URL of its package when its version is above the request's nns_version, else 1. */
	private String upgrade(Req r) {
		Element u = content.all("upgrade").get(0);
		String ver = u.getAttribute("version");
		return new Xml("r").open("v").attrs("ver", ver, "state", newer(ver, r.p("nns_version")) ? "0" : "1", "type", u.getAttribute("type"),
				"url", r.base + "/upgrade/" + ver + ".apk", "desc", u.getTextContent().trim()).toString();
	}

	/** Whether the dotted numbers of version are above those nns_version (1.0.0.F.A.B_Release) starts with. */
	private static boolean newer(String version, String nnsVersion) {
		String[] v = version.split("\\."), n = nnsVersion.split("\\.");
		for (int i = 0; i < v.length; i++) {
			int had = i < n.length && n[i].matches("\\d+") ? Integer.parseInt(n[i]) : 0;
			if (Integer.parseInt(v[i]) != had) {
				return Integer.parseInt(v[i]) > had;
			}
		}
		return false;
	}

	/** n40_e_1: the messages of data.xml sent after nns_time (yyyyMMddHHmmss); all of them without a time. */
	private String messages(Req r) {
		String since = r.p("nns_time");
		Xml x = new Xml("r").open("l").open("il");
		for (Element m : content.messages) {
			if (!since.matches("\\d{14}") || since.compareTo(m.getAttribute("time")) < 0) {
				x.open("i").leaves("id", m.getAttribute("id")).open("arg_list")
						.leaves("name", m.getAttribute("name"), "content", m.getTextContent().trim()).close().close();
			}
		}
		return x.toString();
	}

	/** scaaa_user_login: an account login signs in as the id given, a ticket login as a user named after the ticket. */
	private String login(Req r) {
		String id = "ticket".equals(r.p("nns_login_type")) ? "tv_" + r.p("nns_ticket") : r.p("nns_user_id");
		Xml x = result(OK);
		auth(x, id);
		return user(x, id, r).toString();
	}

	private String refreshToken(Req r) {
		if (!tokenValid(r)) {
			return result("300001", "300103").toString();
		}
		Xml x = result(OK);
		auth(x, r.p("nns_user_id"));
		return user(x, r.p("nns_user_id"), r).toString();
	}

	private static void auth(Xml x, String id) {
		x.open("auth").leaves("web_token", token(id), "expires_in", "86400", "refresh_time", "3600").close();
	}

	/** An ordinary (level 0) member; the level times are there because the parser reads them. */
	private static Xml user(Xml x, String id, Req r) {
		String since = "2024-01-01 00:00:00";
		x.open("user").leaves("id", id, "name", id, "headimgurl", r.img("user", "s"), "rank", "0", "user_level", "0",
				"user_from", "aaa", "money", "0", "currency_type", "CNY", "telephone", "",
				"user_level_begin_time", since, "user_level_end_time", since);
		x.open("user_vip_level_detail_info").leaves("nns_vip_name", "普通会员").close();
		return x.open("arg_list").close().close();
	}

	/**
	 * check_auth_*: unpaid (state 1, buy with any product) unless data.xml says it is free or a test
	 * marked the video paid; then state 0 and, for a play request, the stream it names on this server.
	 */
	private String playAuth(Req r, boolean play) {
		boolean paid = StubServer.PAID.contains(r.p("nns_video_id")) || content.free(r);
		Xml x = new Xml("r").attrs("state", paid ? "0" : "1", "reason", paid ? "ok" : "need buy");
		if (play) {
			x.open("video").attr("cp_id", "0").open("index").open("media")
					.attr("url", paid ? content.streamUrl(r) : "").close().close().close();
			x.open("arg_list").leaves("is_support_preview", "0", "preview_time", "0").close();
		}
		if (!paid) {
			x.leaves("buy_information", "购买会员后观看");
			x.open("product_list");
			for (Element p : content.products) {
				x.open("p").leaves("id", p.getAttribute("id"), "product_from", "cms").close();
			}
			x.close();
		}
		return x.toString();
	}

	/** scaaa_get_buy_product_list: the products asked for (all when none is named), none of them bought. */
	private String products(Req r) {
		List<String> asked = Arrays.asList(r.p("nns_product_id").split(","));
		Xml x = result(OK).open("product");
		for (Element p : content.products) {
			if (r.p("nns_product_id").isEmpty() || asked.contains(p.getAttribute("id"))) {
				x.open("i").leaves("product_id", p.getAttribute("id"), "product_name", p.getAttribute("name"),
						"product_fee_id", p.getAttribute("id") + "_fee", "product_fee_name", p.getAttribute("name"),
						"price", p.getAttribute("price"), "unit", p.getAttribute("unit"), "currency_type", p.getAttribute("currency_type"), "amount", p.getAttribute("amount"),
						"effect_time", "1", "auth_state", "0").close();
			}
		}
		return x.toString();
	}

	/** create_pay_order: an order; a boss-pay one (the operator's bill) is paid as it is made, here only for a product a test marked paid (printed). */
	private String payOrder(Req r) {
		boolean paid = StubServer.PAID.contains(r.p("nns_product_id"));
		String reason = paid ? "ok" : "bill not paid";
		Xml x = result(OK);
		if ("boss_pay".equals(r.p("nns_channel_id"))) {
			System.out.println("server stand-in answered a boss-pay order of " + r.p("nns_product_id") + ": state " + (paid ? 0 : 1) + ", " + reason);
			x = new Xml("r").open("result").leaves("state", paid ? "0" : "1", "sub_state", paid ? "0" : "1", "reason", reason).close();
		}
		return x.open("pay_order").leaves("id", "O" + serial.getAndIncrement()).close()
				.open("buy_order").leaves("order_total_price", r.p("nns_order_total_price")).toString();
	}

	/** scaaa_get_product_discount_list: the price rules of the product asked for. */
	private String discounts(Req r) {
		Xml x = result(OK).leaves("product_id", r.p("nns_product_id")).open("discount_list");
		for (Element p : content.products) {
			if (p.getAttribute("id").equals(r.p("nns_product_id"))) {
				for (Element d : Content.children(p, "discount")) {
					x.open("i").open("discount_type").leaves("type_name", d.getAttribute("type")).close()
							.leaves("ruler_id", d.getAttribute("id"), "ruler_name_chn", d.getAttribute("name"),
									"need_purchased_times", d.getAttribute("times"), "discount", d.getAttribute("value"),
									"full_off", d.hasAttribute("full_off") ? d.getAttribute("full_off") : null).close();
				}
			}
		}
		return x.toString();
	}

	/** get_pay_channel_list: the pay channels of data.xml, each with its one mode. */
	private String payChannels(Req r) {
		Xml x = new Xml("r").leaves("state", OK, "sub_state", OK, "reason", "ok").open("channel_list");
		for (Element c : content.all("pay_channel")) {
			x.open("i").leaves("id", c.getAttribute("id"), "name", c.getAttribute("name"))
					.open("mode").leaves("id", c.getAttribute("mode"), "name", c.getAttribute("mode_name")).close().close();
		}
		return x.toString();
	}

	/**
	 * n602_a_1, n603_a_4: a report is a JSON array of records; it is shown, less the device's fields
	 * each record repeats, and dropped. Anything else is refused.
	 */
	private String report(Req r) {
		if (!r.body.startsWith("[") || !r.body.endsWith("]")) {
			return null;
		}
		System.out.println("server stand-in took a report at " + r.path + ": " + r.body.replaceAll(
				"\"(report_time|device_id|device_serial_number|mac|network_status|apk_version|system_version|model|licence)\":\"[^\"]*\",", ""));
		return new Xml("r").toString();
	}
}
