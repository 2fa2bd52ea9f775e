// Content side of the stand-in of the app's content/user server: replies computed from data.xml and the request; favourites and history kept per user while it runs.
package stubserver;

import stubserver.StubServer.Req;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

final class Content {
	/** The server's clock zone (UTC+8, sent as time_zone 8). */
	static final TimeZone ZONE = TimeZone.getTimeZone("GMT+08:00");
	/** Category id that stands for a whole asset. */
	private static final String ALL = "1000";

	final List<Element> assets = new ArrayList<>();
	final List<Element> videos = new ArrayList<>();
	final List<Element> channels = new ArrayList<>();
	final List<Element> persons = new ArrayList<>();
	final List<Element> specials = new ArrayList<>();
	final List<Element> products = new ArrayList<>();
	final List<Element> messages = new ArrayList<>();
	private final Map<String, Element> byId = new HashMap<>();
	/** The whole data file, for the items looked up by their tag only. */
	private final Element root;

	/** Per user: favourites ("collect") and history ("playlist"), newest first. */
	private final Map<String, List<Map<String, String>>> records = new HashMap<>();
	private final AtomicInteger recordIds = new AtomicInteger(100);

	Content(InputStream data) {
		try {
			// Expanded in full while parsing: the handlers read the tree from several threads, and a
			// lazily expanded one changes as it is read.
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
			root = factory.newDocumentBuilder().parse(data).getDocumentElement();
			Map<String, List<Element>> lists = Map.of("asset", assets, "video", videos, "channel", channels, "person", persons,
					"special", specials, "product", products, "message", messages);
			for (Element e : children(root, null)) {
				List<Element> into = lists.get(e.getTagName());
				if (into != null) {
					into.add(e);
					byId.put(e.getAttribute("id"), e);
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("bad data file", e);
		}
	}

	void register(Map<String, Function<Req, String>> funcs) {
		funcs.put("n1_a_1", this::addressBook);
		funcs.put("n3_a_2", r -> new Xml("r").attr("nns_tag", "").toString());
		funcs.put("sync_time", r -> new Xml("t").text(format("yyyyMMdd'T'HHmmssZ", System.currentTimeMillis())).toString());
		funcs.put("get_init_meta_data", this::initMetaData);
		funcs.put("get_cp_list", this::cpList);
		funcs.put("get_media_assets_info_v2", this::assetInfo);
		funcs.put("get_media_asset_list_v2", this::assetList);
		funcs.put("get_media_assets_item_by_labels", this::itemsByLabels);
		funcs.put("get_media_assets_bind_labels_v2", this::bindLabels);
		funcs.put("get_video_info_v3", this::videoInfo);
		funcs.put("get_video_index_list", this::indexList);
		funcs.put("get_video_info_list", this::videoInfoList);
		funcs.put("get_video_recom_video", this::recommendations);
		funcs.put("get_special_online", this::specialOnline);
		funcs.put("get_special_item_list", this::specialItems);
		funcs.put("get_channel_list", this::channelList);
		funcs.put("get_media_asset_by_video_id", this::assetOfVideo);
		funcs.put("get_current_playbill", this::currentPlaybill);
		funcs.put("get_playbill_by_days", this::playbill);
		funcs.put("search_media_assets_item_v2", this::search);
		funcs.put("search_actor_star_list", this::searchPersons);
		funcs.put("hot_word_list", this::hotWords);
		funcs.put("get_public_image_v2", r -> new Xml("r").open("il").toString());
		funcs.put("get_skin", this::skins);
		funcs.put("get_collect_list_v2", r -> records(r, "collect", null));
		funcs.put("add_collect_v2", r -> records(r, "collect", list -> add(list, r, false)));
		funcs.put("delete_collect_v2", r -> records(r, "collect", list -> delete(list, r.p("nns_collect_id"))));
		funcs.put("get_playlist_v2", r -> records(r, "playlist", null));
		funcs.put("add_playlist_v2", r -> records(r, "playlist", list -> add(list, r, true)));
		funcs.put("delete_playlist_v2", r -> records(r, "playlist", list -> delete(list, r.p("nns_playlist_id"))));
	}

	// ---- start-up

	/** N1: every API id at /api (told apart by nns_func), the func-less ones at their own paths. */
	private String addressBook(Req r) {
		String b = r.base;
		Xml x = new Xml("n1");
		x.open("n").attr("url", b + "/api").close();
		x.open("n1_a_1").attr("url", b + "/vds/STBindex").close();
		x.open("n3_a_2").attr("url", b + "/api/n3_a_2").close();
		x.open("n603_a_4").attr("url", b + "/api/n603_a_4").close();
		x.open("n31_a").attr("url", b + "/aircontrol").close();
		x.open("parameter_list");
		param(x, "report", "report_statistic_report_url", b + "/api/n602_a_1");
		param(x, "report", "report_device_network_stat_url", b + "/api/n603_a_4");
		param(x, "terminal", "free_play_time_second", "0");
		param(x, "terminal", "terminal_media_mode_value", "hd=高清,sd=标清");
		param(x, "terminal", "terminal_default_channel_asset_id", first(assets, a -> "live".equals(a.getAttribute("type"))).getAttribute("id"));
		param(x, "terminal", "terminal_feedback_url", b + "/web/feedback");
		param(x, "terminal", "terminal_vda_bbs_url", b + "/web/bbs");
		param(x, "terminal", "terminal_scan_code_download_url", b + "/web/download");
		return x.toString();
	}

	private static void param(Xml x, String group, String key, String value) {
		x.open("p").open("key").attr("group", group).text(key).close().leaves("value", value).close();
	}

	/**
	 * n36_a_1: the templates of the home page (recom with its slice, one page per vod asset listing its
	 * categories and films, the live page), the home tabs, the search range and the menus of data.xml.
	 */
	private String initMetaData(Req r) {
		Element live = first(assets, a -> "live".equals(a.getAttribute("type")));
		Xml x = new Xml("r");
		x.open("meta_data").attr("id", "home");
		x.open("page").attr("id", "recom");
		metaItem(x, r, "今日推荐", first(videos, v -> has(v, "recom")).getAttribute("id"), "m_open_template_data",
				"template_id", "home", "template_instance_id", "recom_slice");
		for (Element s : specials) {
			metaItem(x, r, s.getAttribute("name"), s.getAttribute("id"), "m_open_special_page", "special_id", s.getAttribute("id"));
		}
		for (Element c : channels) {
			playItem(x, r, c);
		}
		x.close();
		x.open("page").attr("id", "recom_slice");
		for (Element v : videos) {
			if (has(v, "recom")) {
				detailItem(x, r, v);
			}
		}
		x.close();
		for (Element a : assets) {
			if (a == live) {
				continue;
			}
			x.open("page").attr("id", a.getAttribute("id"));
			for (Element c : children(a, "category")) {
				metaItem(x, r, c.getAttribute("name"), a.getAttribute("id"), "m_open_asset_page", "media_asset_id", a.getAttribute("id"),
						"category_id", c.getAttribute("id"), "content_type", a.getAttribute("content_type"));
			}
			for (Element v : videos) {
				if (v.getAttribute("asset").equals(a.getAttribute("id"))) {
					detailItem(x, r, v);
				}
			}
			x.close();
		}
		x.open("page").attr("id", "channel");
		for (Element c : channels) {
			playItem(x, r, c);
		}
		metaItem(x, r, "回看", live.getAttribute("id"), "m_open_playbill_page", "media_asset_id", live.getAttribute("id"));
		x.close();
		x.close();

		x.open("mode").attr("id", "mtv2.0_apk_menu").open("page");
		tab(x, "推荐", "recom");
		for (Element a : assets) {
			if (a != live) {
				tab(x, a.getAttribute("name"), a.getAttribute("id"));
			}
		}
		tab(x, live.getAttribute("name"), "channel");
		x.close().close();

		StringBuilder range = new StringBuilder();
		StringBuilder rangeNames = new StringBuilder();
		for (Element a : assets) {
			range.append(range.length() == 0 ? "" : "|").append(a.getAttribute("id")).append('#').append(ALL);
			rangeNames.append(rangeNames.length() == 0 ? "" : "|").append(a.getAttribute("name"));
		}
		x.open("mode").attr("id", "4.0search").open("page");
		metaItem(x, r, "搜索", "search", "m_open_search_page", "search_range", range, "search_range_name", rangeNames);
		x.close().close();

		for (Element menu : all("menu")) {
			x.open("mode").attr("id", menu.getAttribute("id")).open("page");
			for (Element item : children(menu, "item")) {
				List<String> args = new ArrayList<>();
				NamedNodeMap attributes = item.getAttributes();
				for (int i = 0; i < attributes.getLength(); i++) {
					String name = attributes.item(i).getNodeName();
					if (!name.equals("name") && !name.equals("action")) {
						args.add(name);
						String value = attributes.item(i).getNodeValue();
						args.add(value.startsWith("/") ? r.base + value : value);
					}
				}
				metaItem(x, r, item.getAttribute("name"), item.getAttribute("action"), item.getAttribute("action"), args.toArray());
			}
			x.close().close();
		}
		return x.toString();
	}

	private static void tab(Xml x, String name, String templateInstanceId) {
		x.open("item").attr("name", name);
		x.open("action_focus").attr("action", "m_open_template_data");
		args(x, "template_id", "home", "template_instance_id", templateInstanceId);
		x.close().close();
	}

	private static void playItem(Xml x, Req r, Element c) {
		metaItem(x, r, c.getAttribute("name"), c.getAttribute("id"), "m_open_player", "video_id", c.getAttribute("id"),
				"video_type", "1", "media_asset_id", c.getAttribute("asset"), "category_id", c.getAttribute("category"));
	}

	private static void detailItem(Xml x, Req r, Element v) {
		metaItem(x, r, v.getAttribute("name"), v.getAttribute("id"), "m_open_detail_page", "video_id", v.getAttribute("id"),
				"video_type", "0", "media_asset_id", v.getAttribute("asset"), "category_id", v.getAttribute("category"));
	}

	private static void metaItem(Xml x, Req r, String name, String imageId, String action, Object... args) {
		x.open("item").attrs("name", name, "watch_focus", name, "img_default", r.img(imageId, "h"), "img_focus", r.img(imageId, "h"));
		x.leaves("action", action);
		// sent even when empty: the app reads an action's ext_info from it; the item's name leads (the reports read it)
		args(x, Stream.concat(Stream.of("name", name), Arrays.stream(args)).toArray());
		x.close();
	}

	private static void args(Xml x, Object... kv) {
		x.open("arg_list");
		for (int i = 0; i + 1 < kv.length; i += 2) {
			if (kv[i + 1] != null && !String.valueOf(kv[i + 1]).isEmpty()) {
				x.open("a").leaves("k", kv[i], "v", kv[i + 1]).close();
			}
		}
		x.close();
	}

	/** n82_a_1: the cps of data.xml, each with its app's package and download on this server; the current one also as current_cp. */
	private String cpList(Req r) {
		Xml x = new Xml("r").open("l").open("il");
		for (Element cp : all("cp")) {
			if (has(cp, "current")) {
				cp(x.open("current_cp"), r, cp).close();
			}
		}
		x.open("cp_list");
		for (Element cp : all("cp")) {
			cp(x.open("i"), r, cp).close();
		}
		return x.toString();
	}

	private static Xml cp(Xml x, Req r, Element cp) {
		return x.leaves("nns_id", cp.getAttribute("id"), "nns_package_name", cp.getAttribute("package"),
				"nns_download_url", r.base + "/cp/" + cp.getAttribute("id") + ".apk");
	}

	// ---- catalogue

	/** n39_a_25: an asset and its categories. */
	private String assetInfo(Req r) {
		Element a = asset(r.p("nns_media_assets_id"));
		Xml x = new Xml("r");
		if (a == null) {
			return x.toString();
		}
		x.leaves("id", a.getAttribute("id"), "name", a.getAttribute("name"), "type", "0", "img0", r.img(a.getAttribute("id"), "h"));
		x.open("arg_list").open("category_list");
		for (Element c : children(a, "category")) {
			x.open("i").leaves("id", c.getAttribute("id"), "name", c.getAttribute("name"), "type", c.getAttribute("type"),
					"img0", r.img(a.getAttribute("id") + "_" + c.getAttribute("id"), "h")).close();
		}
		return x.toString();
	}

	/** n39_a_15: the films of a category (1000: of the asset), or for a live asset the programmes of yesterday. */
	private String assetList(Req r) {
		String assetId = r.p("nns_media_asset_id");
		String category = r.p("nns_category_id");
		Element a = asset(assetId);
		boolean live = a != null && "live".equals(a.getAttribute("type"));
		List<Object[]> rows = new ArrayList<>();
		if (live) {
			long yesterday = startOfDay(-1);
			for (Element c : inCategory(channels, assetId, category)) {
				for (long[] show : shows(c, yesterday, yesterday + DAY)) {
					rows.add(new Object[] {c, show});
				}
			}
		} else {
			for (Element v : inCategory(videos, assetId, category)) {
				rows.add(new Object[] {v});
			}
		}
		int size = Math.max(1, r.num("nns_page_size", 16));
		int index = Math.max(0, r.num("nns_page_index", 0));
		Xml x = new Xml("r").open("l");
		x.open("page_ctrl").leaves("cur_page", index + 1, "total_page", (rows.size() + size - 1) / size, "total_rows", rows.size()).close();
		x.open("il");
		for (Object[] row : page(rows, index, size)) {
			Element e = (Element) row[0];
			if (live) {
				long[] show = (long[]) row[1];
				x.open("i").leaves("id", e.getAttribute("id"), "name", showName(e, show), "info", e.getAttribute("name"),
						"img_h", r.img(e.getAttribute("id"), "h"), "img_v", r.img(e.getAttribute("id"), "v"));
				x.open("arg_list").leaves("video_type", "2", "view_type", "0", "live_name", e.getAttribute("name"),
						"c_no", e.getAttribute("c_no"), "day", format("yyyyMMdd", show[0]),
						"begin_time", format("HHmmss", show[0]), "time_len", (show[1] - show[0]) / 1000).close();
				x.close();
				continue;
			}
			Map<String, String> v = info(r, e);
			x.open("i").leaves("id", v.get("id"), "name", v.get("name"), "info", v.get("desc"), "score", v.get("score"),
					"img_v", v.get("img_v"), "img_h", v.get("img_h"), "img_s", v.get("img_s"));
			x.open("arg_list").leaves("video_type", "0", "view_type", v.get("view_type"), "video_actor", v.get("actor"),
					"video_director", v.get("director"), "all_index", v.get("all_index"), "new_index", v.get("new_index"),
					"time_len", v.get("time_len"), "douban_score", v.get("score"), "play_count_v2", v.get("play_count"),
					"online_time", v.get("online_time"), "kind", v.get("kind"), "area", v.get("area")).close();
			x.close();
		}
		return x.toString();
	}

	/** n39_a_23: the filter rows of a category: kinds and areas of its films. */
	private String bindLabels(Req r) {
		List<Element> films = inCategory(videos, r.p("nns_media_assets_id"), r.p("nns_category_id"));
		Xml x = new Xml("r").open("l").open("il");
		for (String[] row : new String[][] {{"kind", "类型"}, {"area", "地区"}}) {
			Set<String> values = new LinkedHashSet<>();
			for (Element v : films) {
				values.add(v.getAttribute(row[0]));
			}
			x.open("i").leaves("type", row[0], "id", row[0], "name", row[1]).open("arg_list").open("label_list").open("il");
			for (String value : values) {
				x.open("i").leaves("type", row[0], "id", row[0] + "_" + value, "name", value).close();
			}
			x.close().close().close().close();
		}
		return x.toString();
	}

	/** n3_a_d_7: the films of a category that carry every chosen label ("kind_X|area_Y"), sorted by plays or by year. */
	private String itemsByLabels(Req r) {
		List<Element> films = inCategory(videos, r.p("nns_media_assets_id"), r.p("nns_category_id"));
		for (String label : r.p("nns_video_label_id").split("\\|")) {
			int cut = label.indexOf('_');
			if (cut > 0) {
				films.removeIf(v -> !v.getAttribute(label.substring(0, cut)).equals(label.substring(cut + 1)));
			}
		}
		films.sort(Comparator.comparingLong((Element v) -> Long.parseLong("time".equals(r.p("nns_sort_type"))
				? v.getAttribute("year") : v.getAttribute("play_count"))).reversed());
		int size = Math.max(1, r.num("nns_page_size", 16));
		int index = Math.max(0, r.num("nns_page_index", 0));
		Xml x = new Xml("r").attrs("cur_pages", index + 1, "count_pages", (films.size() + size - 1) / size, "count_num", films.size(),
				"estimateId", "", "artithmeticId", "");
		for (Element e : page(films, index, size)) {
			Map<String, String> v = info(r, e);
			x.open("i").attrs("video_id", v.get("id"), "name", v.get("name"), "desc", v.get("desc"), "user_score", v.get("score"),
					"img_v", v.get("img_v"), "img_h", v.get("img_h"), "img_s", v.get("img_s"), "video_type", "0",
					"view_type", v.get("view_type"), "actor", v.get("actor"), "director", v.get("director"),
					"all_index", v.get("all_index"), "new_index", v.get("new_index"), "time_len", v.get("time_len"),
					"play_count", v.get("play_count"), "online_time", v.get("online_time"), "kind", v.get("kind"),
					"area", v.get("area")).close();
		}
		return x.toString();
	}

	/** n39_a_24: the detail of a film, series or channel. */
	private String videoInfo(Req r) {
		Element e = byId.get(r.p("nns_video_id"));
		Xml x = new Xml("r");
		if (e == null || !(isVideo(e) || isChannel(e))) {
			return x.toString();
		}
		Map<String, String> v = info(r, e);
		x.open("video").leaves("id", v.get("id"), "name", v.get("name"), "img_v", v.get("img_v"), "img_h", v.get("img_h"),
				"img_s", v.get("img_s"));
		x.open("arg_list").open("vod_info").leaves("summary", v.get("desc"), "cp_id", "0", "show_time", v.get("online_time"),
				"index_count", v.get("all_index"), "video_new_index", Integer.parseInt(v.get("all_index")) - 1,
				"kind", v.get("kind"), "area", v.get("area"), "user_score", v.get("score"),
				"play_count", v.get("play_count"), "time_len", v.get("time_len"));
		for (String role : new String[] {"actor", "director"}) {
			x.open(role + "_label_list").open(role + "_label");
			for (String id : e.getAttribute(role).split(",")) {
				if (byId.containsKey(id)) {
					x.open("i").leaves("label_id", id, "name", byId.get(id).getAttribute("name")).close();
				}
			}
			x.close().close();
		}
		return x.toString();
	}

	/** n39_a_30: the episodes of a video (a film has one), paged. */
	private String indexList(Req r) {
		Element e = byId.get(r.p("nns_video_id"));
		Xml x = new Xml("r").open("il").open("i").open("index_list");
		if (e == null || !(isVideo(e) || isChannel(e))) {
			x.leaves("video_id", r.p("nns_video_id"), "count_num", 0, "count_page", 0);
			return x.toString();
		}
		List<Element> episodes = children(e, "episode");
		int count = Math.max(1, episodes.size());
		int size = Math.max(1, r.num("nns_page_size", 300));
		int index = Math.max(0, r.num("nns_page_index", 0));
		x.leaves("video_id", e.getAttribute("id"), "count_num", count, "count_page", (count + size - 1) / size, "index_order", "0");
		x.open("index");
		String minutes = e.getAttribute("time_len");
		for (int i = index * size; i < Math.min(count, (index + 1) * size); i++) {
			String focus = episodes.isEmpty() ? e.getAttribute("name") : episodes.get(i).getAttribute("focus");
			x.open("i").leaves("index", i, "name", e.getAttribute("name") + " " + (i + 1), "online_time", e.getAttribute("year") + "-01-01",
					"play_count", e.getAttribute("play_count"), "user_score", e.getAttribute("score"), "watch_focus", focus,
					"time_len", minutes.isEmpty() ? "" : Integer.parseInt(minutes) * 60);
			x.open("media_list").open("m").leaves("type", "hd").close().open("m").leaves("type", "sd").close().close();
			x.close();
		}
		return x.toString();
	}

	/** n39_a_20: base info and corner mark of each listed video. */
	private String videoInfoList(Req r) {
		Xml x = new Xml("r").open("l").open("il");
		for (String id : r.p("nns_video_ids").split(",")) {
			Element e = byId.get(id);
			if (e != null && (isVideo(e) || isChannel(e))) {
				Map<String, String> v = info(r, e);
				x.open("i").leaves("type", v.get("video_type"), "id", id).open("arg_list");
				x.open("base_info").leaves("name", v.get("name"), "img_h", v.get("img_h"), "img_v", v.get("img_v"), "info", v.get("desc")).close();
				x.open("corner_mark").leaves("mark", "", "corner_mark_img", "").close();
				x.close().close();
			}
		}
		return x.toString();
	}

	/** n39_a_32: the other films of the asset, those of the same category first, the given ones left out. */
	private String recommendations(Req r) {
		List<String> excluded = Arrays.asList(r.p("nns_exclude_video_ids").split(","));
		List<Element> films = inCategory(videos, r.p("nns_media_assets_id"), ALL);
		films.sort(Comparator.comparing((Element v) -> !v.getAttribute("category").equals(r.p("nns_category_id"))));
		Xml x = new Xml("r").open("l").open("il");
		for (Element e : films) {
			if (!excluded.contains(e.getAttribute("id"))) {
				Map<String, String> v = info(r, e);
				x.open("i").leaves("id", v.get("id"), "name", v.get("name"), "img_v", v.get("img_v"), "img_h", v.get("img_h"),
						"img_s", v.get("img_s"));
				x.open("arg_list").leaves("video_type", "0", "view_type", v.get("view_type")).close().close();
			}
		}
		return x.toString();
	}

	/** n24_a_4: the special itself (one child), or nothing for an unknown id. */
	private String specialOnline(Req r) {
		Element s = special(r.p("nns_special_id"));
		Xml x = new Xml("r");
		if (s != null) {
			x.open("special").attrs("id", s.getAttribute("id"), "name", s.getAttribute("name"), "summary", ownText(s),
					"img_h", r.img(s.getAttribute("id"), "h"), "bg_img", r.img(s.getAttribute("id"), "bg")).close();
		}
		return x.toString();
	}

	/** n24_a_2: the films of a special, paged. */
	private String specialItems(Req r) {
		Element s = special(r.p("nns_special_id"));
		List<Element> films = new ArrayList<>();
		if (s != null) {
			for (String id : s.getAttribute("videos").split(",")) {
				if (byId.containsKey(id)) {
					films.add(byId.get(id));
				}
			}
		}
		Xml x = new Xml("r");
		for (Element e : page(films, Math.max(0, r.num("nns_page_index", 0)), Math.max(1, r.num("nns_page_size", 300)))) {
			Map<String, String> v = info(r, e);
			x.open("i").attrs("video_type", "0", "video_id", v.get("id"), "name", v.get("name"), "view_type", v.get("view_type"),
					"img_v", v.get("img_v"), "img_h", v.get("img_h"), "img_s", v.get("img_s")).close();
		}
		return x.toString();
	}

	// ---- live

	/** n39_a_1: the channels of an asset's category (1000 or a recommendation row: all of them). */
	private String channelList(Req r) {
		String assetId = r.p("nns_media_assets_id");
		Xml x = new Xml("r").open("l").open("il");
		for (Element c : inCategory(channels, assetId, r.p("nns_category_id"))) {
			x.open("i").leaves("id", c.getAttribute("id"), "name", c.getAttribute("name"), "type_name", categoryName(c),
					"img_h", r.img(c.getAttribute("id"), "h"), "img_s", r.img(c.getAttribute("id"), "s"),
					"img_v", r.img(c.getAttribute("id"), "v"), "hls_multi_kbps", "0");
			x.open("arg_list").leaves("category", c.getAttribute("category"), "c_no", c.getAttribute("c_no"),
					"c_ts_limit_min", "0", "c_ts_limit_max", "0", "c_ts_default_pos", "0", "pay_status", "0").close();
			x.open("media_list").open("m").leaves("quality", "hd").close().open("m").leaves("quality", "sd").close().close();
			x.close();
		}
		return x.toString();
	}

	/** n39_a_2: the asset a video or channel belongs to. */
	private String assetOfVideo(Req r) {
		Element e = byId.get(r.p("nns_video_id"));
		Xml x = new Xml("r");
		if (e != null && (isVideo(e) || isChannel(e))) {
			x.open("i").leaves("type", isChannel(e) ? "1" : "0", "id", e.getAttribute("asset")).close();
		}
		return x.toString();
	}

	/** n39_a_18 (JSON): what each listed channel is showing now. */
	private String currentPlaybill(Req r) {
		long now = System.currentTimeMillis();
		StringBuilder il = new StringBuilder();
		for (String id : r.p("nns_video_ids").split(",")) {
			Element c = byId.get(id);
			if (c == null || !isChannel(c)) {
				continue;
			}
			for (long[] show : shows(c, startOfDay(-1), startOfDay(1))) {
				if (show[0] <= now && now < show[1]) {
					il.append(il.length() == 0 ? "" : ",").append("{\"name\":").append(Xml.quote(showName(c, show)))
							.append(",\"arg_list\":").append(showArgs(show, ",\"video_id\":" + Xml.quote(id))).append('}');
				}
			}
		}
		return "{\"l\":{\"il\":[" + il + "]}}";
	}

	/** n39_a_12 (JSON): a channel's programmes from nns_before_day days ago to nns_after_day days ahead. */
	private String playbill(Req r) {
		Element c = byId.get(r.p("nns_video_id"));
		if (c == null || !isChannel(c)) {
			return "{\"name\":\"\"}";
		}
		String img = Xml.quote(r.img(c.getAttribute("id"), "h"));
		StringBuilder il = new StringBuilder();
		for (long[] show : shows(c, startOfDay(-r.num("nns_before_day", 6)), startOfDay(r.num("nns_after_day", 0) + 1))) {
			il.append(il.length() == 0 ? "" : ",").append("{\"name\":").append(Xml.quote(showName(c, show)))
					.append(",\"img_h\":").append(img).append(",\"arg_list\":").append(showArgs(show, "")).append('}');
		}
		return "{\"name\":" + Xml.quote(c.getAttribute("name")) + ",\"info\":" + Xml.quote(categoryName(c)) + ",\"img_h\":" + img
				+ ",\"arg_list\":{\"time_zone\":\"8\",\"c_no\":" + Xml.quote(c.getAttribute("c_no")) + "},\"l\":{\"il\":[" + il + "]}}";
	}

	private static String showArgs(long[] show, String more) {
		return "{\"day\":\"" + format("yyyyMMdd", show[0]) + "\",\"begin_time\":\"" + format("HHmmss", show[0])
				+ "\",\"time_len\":\"" + (show[1] - show[0]) / 1000 + "\"" + more + "}";
	}

	private static final long DAY = 24 * 3600 * 1000L;

	/** The channel's programmes between two instants, as {begin, end} in ms: its one-day schedule repeated every day. */
	private static List<long[]> shows(Element channel, long from, long to) {
		List<Element> day = children(channel, "show");
		List<long[]> out = new ArrayList<>();
		for (long d = startOfDayOf(from); d < to; d += DAY) {
			for (int i = 0; i < day.size(); i++) {
				long begin = d + seconds(day.get(i).getAttribute("at")) * 1000L;
				long end = i + 1 < day.size() ? d + seconds(day.get(i + 1).getAttribute("at")) * 1000L : d + DAY;
				if (begin >= from && begin < to) {
					out.add(new long[] {begin, end});
				}
			}
		}
		return out;
	}

	private static String showName(Element channel, long[] show) {
		long dayStart = startOfDayOf(show[0]);
		String name = "";
		for (Element s : children(channel, "show")) {
			if (dayStart + seconds(s.getAttribute("at")) * 1000L <= show[0]) {
				name = s.getAttribute("name");
			}
		}
		return name;
	}

	private static int seconds(String hhmmss) {
		return Integer.parseInt(hhmmss.substring(0, 2)) * 3600 + Integer.parseInt(hhmmss.substring(2, 4)) * 60
				+ Integer.parseInt(hhmmss.substring(4, 6));
	}

	/** Midnight (server zone) of today plus the given days. */
	private static long startOfDay(int days) {
		return startOfDayOf(System.currentTimeMillis()) + days * DAY;
	}

	private static long startOfDayOf(long time) {
		long offset = ZONE.getOffset(time);
		return (time + offset) / DAY * DAY - offset;
	}

	// ---- play

	/** Whether data.xml lets what a play request asks for play without buying: a free film, series or channel, or a free episode. */
	boolean free(Req r) {
		Element e = byId.get(r.p("nns_video_id"));
		if (e == null || !(isVideo(e) || isChannel(e))) {
			return false;
		}
		List<Element> episodes = children(e, "episode");
		int index = r.num("nns_video_index", 0);
		return has(e, "free") || index >= 0 && index < episodes.size() && has(episodes.get(index), "free");
	}

	/** The stream on this server that a play request names: a film's or an episode's, a programme's (day, begin) or a channel's live one. */
	String streamUrl(Req r) {
		Element e = byId.get(r.p("nns_video_id"));
		String query = "?video=" + r.p("nns_video_id") + "&quality=" + (r.p("nns_quality").isEmpty() ? "hd" : r.p("nns_quality"));
		if (e == null || !isChannel(e)) {
			return r.base + "/stream/vod.m3u8" + query + "&index=" + r.num("nns_video_index", 0);
		}
		String time = r.p("nns_day").isEmpty() ? "" : "&day=" + r.p("nns_day") + "&begin=" + r.p("nns_begin");
		return r.base + "/stream/" + (r.p("nns_time_len").isEmpty() ? "live" : "playback") + ".m3u8" + query + time;
	}

	private static final int SEGMENT_SECONDS = 600;
	private static final int LIVE_SEGMENT_SECONDS = 10;

	/**
	 * The HLS playlist of a stream URL made by streamUrl: segments that sum up to the episode's time_len or
	 * the programme's length, closed by ENDLIST; a live one has the last segments and no end. Null when the
	 * URL names nothing of data.xml.
	 */
	String playlist(Req r) {
		Element e = byId.get(r.p("video"));
		String kind = r.path.substring("/stream/".length());
		long seconds;
		if (e != null && isVideo(e) && kind.equals("vod.m3u8") && !e.getAttribute("time_len").isEmpty()
				&& r.num("index", -1) >= 0 && r.num("index", -1) < Math.max(1, children(e, "episode").size())) {
			seconds = Long.parseLong(e.getAttribute("time_len")) * 60;
		} else if (e != null && isChannel(e) && kind.equals("playback.m3u8")) {
			SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
			f.setTimeZone(ZONE);
			List<long[]> show;
			try {
				long begin = f.parse(r.p("day") + r.p("begin")).getTime();
				show = shows(e, begin, begin + 1);
			} catch (ParseException ex) {
				return null;
			}
			if (show.isEmpty()) {
				return null;
			}
			seconds = (show.get(0)[1] - show.get(0)[0]) / 1000;
		} else if (e != null && isChannel(e) && kind.equals("live.m3u8")) {
			long sequence = System.currentTimeMillis() / 1000 / LIVE_SEGMENT_SECONDS;
			StringBuilder m3u8 = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:" + LIVE_SEGMENT_SECONDS + "\n#EXT-X-MEDIA-SEQUENCE:" + sequence + "\n");
			for (long n = sequence; n < sequence + 3; n++) {
				m3u8.append("#EXTINF:" + LIVE_SEGMENT_SECONDS + ",\n" + e.getAttribute("id") + "/" + n + ".ts\n");
			}
			return m3u8.toString();
		} else {
			return null;
		}
		StringBuilder m3u8 = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:" + Math.min(SEGMENT_SECONDS, seconds) + "\n");
		for (long at = 0; at < seconds; at += SEGMENT_SECONDS) {
			m3u8.append("#EXTINF:" + Math.min(SEGMENT_SECONDS, seconds - at) + ",\n" + e.getAttribute("id") + "/" + at / SEGMENT_SECONDS + ".ts\n");
		}
		return m3u8.append("#EXT-X-ENDLIST\n").toString();
	}

	// ---- search

	/** n39_a_31: films and channels whose name or pinyin initials hold the key, counted per asset, limited to the range asked for. */
	private String search(Req r) {
		List<Element> found = new ArrayList<>(videos);
		found.addAll(channels);
		found.removeIf(e -> !matches(e, r.p("nns_search_key")));
		Set<String> range = new LinkedHashSet<>();
		for (String part : r.p("nns_media_assets_category_id").split("\\|")) {
			if (!part.isEmpty()) {
				range.add(part.split("#")[0]);
			}
		}
		List<Element> items = new ArrayList<>(found);
		if (!range.isEmpty()) {
			items.removeIf(e -> !range.contains(e.getAttribute("asset")));
		}
		int size = Math.max(1, r.num("nns_page_size", 100));
		int index = Math.max(0, r.num("nns_page_index", 0));
		Xml x = new Xml("r").leaves("count_num", items.size(), "count_pages", (items.size() + size - 1) / size);
		x.open("assets_category_count");
		for (Element a : assets) {
			long count = found.stream().filter(e -> e.getAttribute("asset").equals(a.getAttribute("id"))).count();
			if (count > 0) {
				x.open("i").leaves("media_assets_id", a.getAttribute("id"), "category", a.getAttribute("name"), "count", count).close();
			}
		}
		x.close().open("item");
		for (Element e : page(items, index, size)) {
			Map<String, String> v = info(r, e);
			x.open("i").leaves("video_id", v.get("id"), "original_id", v.get("id"), "video_type", v.get("video_type"),
					"name", v.get("name"), "desc", v.get("desc"), "user_score", v.get("score"), "category_id", e.getAttribute("category"),
					"img_v", v.get("img_v"), "img_h", v.get("img_h"), "img_small", v.get("img_s"), "cp_id", "0").close();
		}
		return x.toString();
	}

	/** n39_a_14: the people whose name or initials hold the key. */
	private String searchPersons(Req r) {
		Xml x = new Xml("r").open("l").open("il");
		List<Element> found = new ArrayList<>(persons);
		found.removeIf(p -> !matches(p, r.p("nns_search_key")));
		for (Element p : page(found, Math.max(0, r.num("nns_page_index", 0)), Math.max(1, r.num("nns_page_size", 100)))) {
			x.open("i").leaves("type", "actor", "name", p.getAttribute("name"), "id", p.getAttribute("id"),
					"img_v", r.img(p.getAttribute("id"), "v")).close();
		}
		return x.toString();
	}

	private static boolean matches(Element e, String key) {
		String k = key.trim();
		return !k.isEmpty() && (e.getAttribute("pinyin").toUpperCase().contains(k.toUpperCase()) || e.getAttribute("name").contains(k));
	}

	/** n21_a_1: the films marked hot, then the keywords (no video; the app searches their initials). */
	private String hotWords(Req r) {
		List<Element> hot = new ArrayList<>(videos);
		hot.removeIf(v -> !has(v, "hot"));
		hot.addAll(all("keyword"));
		Xml x = new Xml("r");
		for (Element v : page(hot, Math.max(0, r.num("nns_page_index", 0)), Math.max(1, r.num("nns_page_size", 20)))) {
			String id = v.getAttribute("id");
			if (!isVideo(v)) {
				x.open("w").attrs("video_id", "", "name", v.getAttribute("name"), "label", "keyword").close();
				continue;
			}
			x.open("w").attrs("video_id", id, "name", v.getAttribute("name"), "pinyin", v.getAttribute("pinyin"), "label", "hot",
					"image0", r.img(id, "v"), "image1", r.img(id, "h"), "image2", r.img(id, "s")).close();
		}
		return x.toString();
	}

	/** n36_a_2: the skins of the type asked, each with its picture on this server. */
	private String skins(Req r) {
		Xml x = new Xml("r").open("il");
		for (Element s : all("skin")) {
			if (s.getAttribute("type").equals(r.p("nns_type"))) {
				x.open("i").leaves("id", s.getAttribute("id"), "name", s.getAttribute("name"))
						.open("l").open("il").open("i").leaves("img_url", r.img(s.getAttribute("id"), "bg")).close().close().close().close();
			}
		}
		return x.toString();
	}

	// ---- favourites and history, per user

	/** Applies the change (if any) to the user's list and answers the whole list. */
	private String records(Req r, String kind, Consumer<List<Map<String, String>>> change) {
		Xml x = new Xml("r");
		x.open("result").leaves("state", "300000", "reason", "ok").close();
		x.open("l").open("il");
		synchronized (records) {
			List<Map<String, String>> list = records.computeIfAbsent(kind + "/" + r.p("nns_user_id"), k -> new ArrayList<>());
			if (change != null) {
				change.accept(list);
			}
			for (Map<String, String> rec : list) {
				Element e = byId.get(rec.get("video_id"));
				x.open("i").leaves("id", rec.get("record_id"), "name", rec.get("name"));
				if (e != null) {
					x.leaves("img_v", r.img(e.getAttribute("id"), "v"), "img_h", r.img(e.getAttribute("id"), "h"),
							"img_s", r.img(e.getAttribute("id"), "s"));
				}
				x.open("arg_list");
				for (Map.Entry<String, String> field : rec.entrySet()) {
					if (!field.getKey().equals("record_id") && !field.getKey().equals("name")) {
						x.leaves(field.getKey(), field.getValue());
					}
				}
				x.close().close();
			}
		}
		return x.toString();
	}

	/** Adds a record for the video asked for, in place of any earlier one for the same video and cp. */
	private void add(List<Map<String, String>> list, Req r, boolean history) {
		String videoId = r.p("nns_video_id");
		list.removeIf(rec -> rec.get("video_id").equals(videoId) && r.p("nns_cp_id").equals(rec.getOrDefault("cp_id", "")));
		Element e = byId.get(videoId);
		Map<String, String> v = e != null && (isVideo(e) || isChannel(e)) ? info(r, e) : new HashMap<>();
		Map<String, String> rec = new LinkedHashMap<>();
		rec.put("record_id", String.valueOf(recordIds.incrementAndGet()));
		rec.put("name", r.p("nns_video_name"));
		rec.put("video_id", videoId);
		rec.put("video_type", r.p("nns_video_type"));
		rec.put("video_index", r.p("nns_video_index"));
		rec.put("category", r.p("nns_category_id"));
		rec.put("media_assets_id", r.p("nns_media_asset_id"));
		rec.put("video_all_index", v.getOrDefault("all_index", "1"));
		rec.put("video_new_index", v.getOrDefault("new_index", "1"));
		rec.put("add_time", format("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis()));
		rec.put("online", "1");
		rec.put("platform_type", r.p("nns_platform_type"));
		rec.put("view_type", v.getOrDefault("view_type", "0"));
		if (!r.p("nns_cp_id").isEmpty()) {
			rec.put("cp_id", r.p("nns_cp_id"));
		}
		rec.put("extension_field", r.p("nns_extension_field").isEmpty() ? "{\"cp_data\":\"\",\"poster_img\":\"\"}" : r.p("nns_extension_field"));
		if (history) {
			rec.put("played_time_len", r.p("nns_played_time_len"));
			rec.put("quality", r.p("nns_quality"));
			rec.put("time_len", r.p("nns_time_len"));
		}
		list.add(0, rec);
	}

	private static void delete(List<Map<String, String>> list, String ids) {
		List<String> gone = Arrays.asList(ids.split(","));
		list.removeIf(rec -> gone.contains(rec.get("record_id")));
	}

	// ---- helpers

	/** The fields the list, detail and search replies share, for a film, series or channel. */
	private Map<String, String> info(Req r, Element e) {
		Map<String, String> v = new HashMap<>();
		String id = e.getAttribute("id");
		v.put("id", id);
		v.put("name", e.getAttribute("name"));
		v.put("img_v", r.img(id, "v"));
		v.put("img_h", r.img(id, "h"));
		v.put("img_s", r.img(id, "s"));
		if (isChannel(e)) {
			v.put("video_type", "1");
			v.put("view_type", "0");
			v.put("desc", e.getAttribute("name"));
			v.put("all_index", "1");
			v.put("new_index", "1");
			return v;
		}
		int episodes = Math.max(1, children(e, "episode").size());
		v.put("video_type", "0");
		v.put("view_type", e.getAttribute("view_type"));
		v.put("desc", ownText(e));
		v.put("score", e.getAttribute("score"));
		v.put("kind", e.getAttribute("kind"));
		v.put("area", e.getAttribute("area"));
		v.put("time_len", e.getAttribute("time_len"));
		v.put("play_count", e.getAttribute("play_count"));
		v.put("online_time", e.getAttribute("year") + "-01-01");
		v.put("all_index", String.valueOf(episodes));
		v.put("new_index", String.valueOf(episodes));
		v.put("actor", names(e, "actor"));
		v.put("director", names(e, "director"));
		return v;
	}

	/** The names of the people a video lists under a role, comma-joined. */
	private String names(Element e, String role) {
		StringBuilder sb = new StringBuilder();
		for (String id : e.getAttribute(role).split(",")) {
			if (byId.containsKey(id)) {
				sb.append(sb.length() == 0 ? "" : ",").append(byId.get(id).getAttribute("name"));
			}
		}
		return sb.toString();
	}

	private static String ownText(Element e) {
		StringBuilder sb = new StringBuilder();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.TEXT_NODE) {
				sb.append(n.getNodeValue());
			}
		}
		return sb.toString().trim();
	}

	private Element asset(String id) {
		Element e = byId.get(id);
		return e != null && "asset".equals(e.getTagName()) ? e : null;
	}

	private Element special(String id) {
		Element e = byId.get(id);
		return e != null && "special".equals(e.getTagName()) ? e : null;
	}

	private static boolean isVideo(Element e) {
		return "video".equals(e.getTagName());
	}

	private static boolean isChannel(Element e) {
		return "channel".equals(e.getTagName());
	}

	private static boolean has(Element e, String flag) {
		return "1".equals(e.getAttribute(flag));
	}

	/** The items of an asset in a category; the whole asset for 1000, an empty or a recommendation-row category. */
	private List<Element> inCategory(List<Element> items, String assetId, String category) {
		Element a = asset(assetId);
		boolean whole = category.isEmpty() || ALL.equals(category);
		if (a != null) {
			for (Element c : children(a, "category")) {
				whole |= c.getAttribute("id").equals(category) && "4".equals(c.getAttribute("type"));
			}
		}
		List<Element> out = new ArrayList<>();
		for (Element e : items) {
			if (e.getAttribute("asset").equals(assetId) && (whole || e.getAttribute("category").equals(category))) {
				out.add(e);
			}
		}
		return out;
	}

	private String categoryName(Element item) {
		Element a = asset(item.getAttribute("asset"));
		for (Element c : a == null ? List.<Element>of() : children(a, "category")) {
			if (c.getAttribute("id").equals(item.getAttribute("category"))) {
				return c.getAttribute("name");
			}
		}
		return "";
	}

	static <T> List<T> page(List<T> all, int index, int size) {
		int from = (int) Math.min(all.size(), (long) index * size);
		return all.subList(from, Math.min(all.size(), from + size));
	}

	private static Element first(List<Element> items, Predicate<Element> test) {
		for (Element e : items) {
			if (test.test(e)) {
				return e;
			}
		}
		throw new IllegalStateException("data file lacks an item the replies need");
	}

	/** The items of data.xml with this tag. */
	List<Element> all(String tag) {
		return children(root, tag);
	}

	static List<Element> children(Element parent, String tag) {
		List<Element> out = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (tag == null || tag.equals(((Element) n).getTagName()))) {
				out.add((Element) n);
			}
		}
		return out;
	}

	/** A time (ms) in the server's zone; callers pass System.currentTimeMillis() so a test host's clock applies. */
	static String format(String pattern, long time) {
		SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.CHINA);
		f.setTimeZone(ZONE);
		return f.format(new Date(time));
	}
}
