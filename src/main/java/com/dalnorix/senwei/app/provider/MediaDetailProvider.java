/*
 * Answers media-detail queries for the data service by calling remote API endpoints and reshaping
 * their responses into "media" or "list" data nodes. doQuery routes each query: several media ids
 * go to a batch lookup, a "vod" id or a video-info type request goes to the single-title detail
 * request, and any other id goes to the channel playbill request. The playbill and batch paths
 * return pull collections whose createHttpTask builds the request and whose buildResult parses the
 * stream. The detail path instead sends its own GET and delivers the built node through the
 * context's callback once the response arrives. Shared helpers turn image attributes into poster
 * lists and fill tags and related people.
 */
package com.dalnorix.senwei.app.provider;

import android.text.TextUtils;

import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xulapp.http.XulHttpRequest;
import com.dalnorix.xulapp.http.XulHttpResponse;
import com.dalnorix.xulapp.http.XulHttpStack;
import com.dalnorix.xulapp.model.XulClauseInfo;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataException;
import com.dalnorix.xulapp.model.XulDataOperation;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.model.XulDataServiceContext;
import com.dalnorix.xulapp.model.XulPullDataCollection;
import com.dalnorix.xulapp.model.utils.XulHttpPullDataCollection;
import com.dalnorix.xulapp.model.utils.XulPullCollectionException;
import com.dalnorix.xulapp.utils.XulLog;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.SimpleTimeZone;

public class MediaDetailProvider extends TestProvider {
	public static final String TARGET_NAME = DP_MEDIAINFO;
	/**
	 * Registers one shared instance under TARGET_NAME, so every query for that name is served by
	 * this object; it keeps no per-query fields, and the anonymous classes capture only their call
	 * arguments.
	 */
	public static void register() {
		XulDataService.registerDataProvider(TARGET_NAME, 1, new MediaDetailProvider());
	}

	@Override
	public XulDataOperation execClause(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) throws XulDataException {
		// Only verb 1 is handled; any other verb yields null rather than an operation.
		if (clauseInfo.getVerb() != 1) {
			return null;
		}
		return doQuery(ctx, clauseInfo);
	}

	@Override
	public XulDataOperation execPullClause(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) throws XulDataException {
		// Pull queries use the same verb check and routing as execClause.
		if (clauseInfo.getVerb() != 1) {
			return null;
		}
		return doQuery(ctx, clauseInfo);
	}

	protected XulDataOperation doQuery(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo) {
		XulDataOperation operation = null;
        // A media id condition with several values selects the batch request; otherwise its single
        // value is parsed into a MediaId whose videoType picks the branch.
        XulClauseInfo.Conditions mediaIdCond=clauseInfo.getCondition(TestProvider.DK_MEDIA_ID);
		if(mediaIdCond!=null&&mediaIdCond.hasMultiValues()){
			operation=requestMultiVodInfo(ctx, clauseInfo);
		}else {
            final DataModelUtils.MediaId mediaId = DataModelUtils.parseMediaId(mediaIdCond.getValue());
            XulClauseInfo.Conditions typeCond=clauseInfo.getCondition(TestProvider.DK_TYPE);
            // A "vod" id always goes to the detail request; other types reach it only when the
            // type condition tests as DKV_TYPE_VIDEO_INFO, and otherwise fall through to the
            // playbill.
            if (mediaId.videoType.equals("vod")) {
                operation = requestVodInfoV3(ctx, clauseInfo, mediaId);
            } else {
                if (typeCond!=null&&typeCond.test(DKV_TYPE_VIDEO_INFO)) {
                    operation = requestVodInfoV3(ctx, clauseInfo, mediaId);
                } else {
                    operation = requestPlayBillInfo(ctx, clauseInfo, mediaId);
                }
            }
        }
		return operation;
	}

	private XulPullDataCollection requestPlayBillInfo(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo, final DataModelUtils.MediaId mediaId) {
		// The range is "before,after" in days; with the default "-6,0", ranges[0] parses to -6 and
		// is negated to 6 for nns_before_day, while ranges[1] gives 0 for nns_after_day.
		String[] ranges = clauseInfo.getConditionValue(TestProvider.DK_PLAYBILL_RANGE, "-6,0").split(",");
		final int playBillRangeBegin = -XulUtils.tryParseInt(ranges[0]);
		final int playBillRangeEnd = XulUtils.tryParseInt(ranges[1]);
		XulPullDataCollection pullDataCollection = new XulHttpPullDataCollection(ctx, clauseInfo) {

			@Override
			protected XulDataNode buildResult(InputStream data) throws XulPullCollectionException {
				try {
					XulDataNode channelInfo = XulDataNode.buildFromJson(data);

					XulDataNode mediaNode = XulDataNode.obtainDataNode("media");
					// Starts at 8 hours; a channel arg_list replaces it with its time_zone, with 8
					// passed as the parse fallback.
					int tzOffsetHours = 8;

					String name = channelInfo.getAttributeValue("name");

					mediaNode.appendChild("id", mediaId.toString());
					mediaNode.appendChild("name", name);
					String desc = channelInfo.getAttributeValue("info");
					if (!TextUtils.isEmpty(desc)) {
						mediaNode.appendChild("desc", desc);
					}

					// Channel posters are added under "posters" only when buildItemImages finds a
					// main image.
					buildItemImages(mediaNode, channelInfo, "posters");

					XulDataNode argList = channelInfo.getChildNode("arg_list");

					String channelNumber = null;
					if (argList != null) {
						tzOffsetHours = XulUtils.tryParseInt(argList.getAttributeValue("time_zone"), 8);
						channelNumber = argList.getAttributeValue("c_no");
					}

					// A "tags" node is appended only when the channel number is non-empty, so
					// channels without c_no have no tags child.
					if (!TextUtils.isEmpty(channelNumber)) {
						XulDataNode tags = mediaNode.appendChild("tags");
						DataModelUtils.addNotEmptyTag(tags, null, "channel", channelNumber);
					}

					// Programme entries are the children under the l/il path of the channel
					// response; the loop walks them with getNext until null.
					XulDataNode playbillItem = channelInfo.getChildNode("l", "il").getFirstChild();

					XulDataNode playlist = mediaNode.appendChild("playlist");

					// day and begin_time are concatenated and parsed as yyyyMMddHHmmss in the
					// channel's fixed offset, so day must supply the 8 date digits and begin_time
					// the 6 time digits; a parse failure drops into the catch and fails the whole
					// playbill.
					SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
					// SimpleTimeZone takes a raw offset in milliseconds: 8 hours is 8 * 3600 *
					// 1000 = 28,800,000.
					format.setTimeZone(new SimpleTimeZone(tzOffsetHours * 3600 * 1000, ""));
					playlist.setAttribute("type", "main");

					int idx = 0;
					while (playbillItem != null) {
						XulDataNode item = playlist.appendChild("item");
						name = playbillItem.getAttributeValue("name");
						argList = playbillItem.getChildNode("arg_list");
						String day = argList.getAttributeValue("day");
						String time = argList.getAttributeValue("begin_time");
						// time_len is treated as seconds and defaults to 0, so an entry without it
						// gets end equal to begin.
						int duration = XulUtils.tryParseInt(argList.getAttributeValue("time_len"), 0);
						// Adding 500 before dividing by 1000 rounds to the nearest second: 1499 ms
						// becomes 1 and 1500 ms becomes 2.
						long beginTime = (format.parse(day + time).getTime() + 500) / 1000;
						String begin = String.valueOf(beginTime);
						String end = String.valueOf(beginTime + duration);
						// Each entry's id encodes the channel video id, the "playback" type and
						// "begin,end"; for begin 1000 and time_len 1800 the range part is
						// "1000,2800".
						String composedPlaybillId = DataModelUtils.buildMediaId(mediaId.videoId, "playback", begin + ',' + end);
						// The index attribute counts from 0 in response order.
						item.setAttribute("index", idx).setAttribute("type", "video");
						item.appendChild("id", composedPlaybillId);
						item.appendChild("name", name);
						item.appendChild("type", "playback");

						buildItemImages(item, playbillItem, "images");

						XulDataNode playback = item.appendChild("playback");
						playback.appendChild("time").setAttribute("begin", begin).setAttribute("end", end);

						playbillItem = playbillItem.getNext();
						++idx;
					}

					// finishPullData is reached only after every entry is built; any exception
					// skips it and is rethrown as a XulPullCollectionException.
					finishPullData();
					return mediaNode;
				} catch (Exception e) {
					e.printStackTrace();
					throw new XulPullCollectionException(XulUtils.tryParseInt("101300604"), "failed to get playbill!");
				}

			}

			@Override
			protected XulHttpStack.XulHttpTask createHttpTask(int curPageIdx, int curPageSize) {
				// The page index and size are ignored: every pull sends the same request for this
				// channel and day range.
				return createApiHttpTask(ctx, "n39_a_12")
						.addQuery("nns_video_id", mediaId.videoId)
						.addQuery("nns_before_day", playBillRangeBegin)
						.addQuery("nns_after_day", playBillRangeEnd);
			}
		};
		return pullDataCollection;
	}

    public XulPullDataCollection requestMultiVodInfo(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo){
        XulPullDataCollection pullDataCollection =new XulHttpPullDataCollection(ctx, clauseInfo) {
            @Override
            protected XulDataNode buildResult(InputStream data) throws XulPullCollectionException {
                try {
                    // Each step down root, l, il is null-checked, so a response without that path
                    // yields an empty list with size 0 instead of failing.
                    XulDataNode root = XulDataNode.build(data);
                    XulDataNode list=XulDataNode.obtainDataNode("list");
                    XulDataNode lNode=root==null?null:root.getChildNode("l");
                    XulDataNode ilNode=lNode==null?null:lNode.getChildNode("il");
                    XulDataNode mediaInfoNode=ilNode==null?null:ilNode.getFirstChild();
                    while (mediaInfoNode!=null){
                        XulDataNode mediaInfo=list.appendChild("media");
                        // A posters child is appended to each media node before any image is
                        // known, so it is present even when the entry has no images.
                        XulDataNode posters=mediaInfo.appendChild("posters");
                        String mediaType=mediaInfoNode.getChildNodeValue("type");
                        String videoId=mediaInfoNode.getChildNodeValue("id");
                        // Each entry's id is rebuilt from the raw video id with type "0", whatever
                        // the type child holds.
                        mediaInfo.appendChild("id",DataModelUtils.buildMediaId(videoId,"0"));

                        XulDataNode argList=mediaInfoNode.getChildNode("arg_list");
                        // arg_list is read without a null check; if it is missing, the exception
                        // is rethrown as a XulPullCollectionException.
                        XulDataNode baseInfo=argList.getChildNode("base_info");
                        if(baseInfo!=null){
                            String name=baseInfo.getChildNodeValue("name");
                            String img_h=baseInfo.getChildNodeValue("img_h");
                            String img_v=baseInfo.getChildNodeValue("img_v");
                            String info=baseInfo.getChildNodeValue("info");

                            mediaInfo.appendChild("name",name);
                            mediaInfo.appendChild("desc",info);
                            //posters
                            String mainImg=DataModelUtils.selectFirstNotEmptyString(img_h,img_v);
                            DataModelUtils.imageListAddItem(posters,mainImg,"main");
                            DataModelUtils.imageListAddItem(posters,img_h,"horizontal");
                            DataModelUtils.imageListAddItem(posters,img_v,"vertical");

                        }
                        XulDataNode cornerMark = argList.getChildNode("corner_mark");
                        if(cornerMark!=null){
                            String mark=cornerMark.getChildNodeValue("mark");
                            String cornerMarkImg=cornerMark.getChildNodeValue("corner_mark_img");
                            DataModelUtils.imageListAddItem(posters,cornerMarkImg,"corner-mark");
                        }

                        mediaInfoNode=mediaInfoNode.getNext();
                    }
                    // size records how many media nodes were appended, one per il child.
                    list.setAttribute("size",list.size());
                    return list;
                } catch (Exception e) {
                    XulLog.e(MediaDetailProvider.this.TAG, e);
                    throw new XulPullCollectionException(XulUtils.tryParseInt("10031001"), "get media info failed!");
                } finally {
                    // In the finally block, finishPullData runs whether the parse succeeds or
                    // throws.
                    finishPullData();
                }
            }

            @Override
            protected XulHttpStack.XulHttpTask createHttpTask(int curPageIdx, int curPageSize) {
                // Every value of the media id condition is parsed and only its videoId is kept;
                // ids are joined with commas, and the length check stops a leading comma, so ids
                // "a" and "b" give "a,b".
                XulClauseInfo.Conditions mediaIds = clauseInfo.getCondition(DK_MEDIA_ID);
                String[] values = mediaIds.getValues();
                StringBuilder ids = new StringBuilder();
                for (String v:values) {
                    DataModelUtils.MediaId mediaIdInfo = DataModelUtils.parseMediaId(v);
                    if(ids.length()!=0){
                        ids.append(",");
                    }
                    ids.append(mediaIdInfo.videoId);
                }
                return createApiHttpTask(ctx,"n39_a_20")
                        .addQuery("nns_video_ids", ids.toString())
                        .addQuery("nns_info_type", "base_info,corner_mark");
            }


        };
        return pullDataCollection;
    }
	/**
	 * Fills result from a parsed detail response and returns the parsed count_num of the index
	 * list, or 0 when parsing fails or index_list is absent.
	 */
	private int buildVodInfo(XulDataNode result, InputStream serverData) {
		XulDataNode root = parseServerData(serverData);
		if (root == null) {
			return 0;
		}
		String mediaId = root.getAttributeValue("id");
		String videoType = "0";
		// The media id is rebuilt with video type "0", and the same pair prefixes every episode id
		// below.
		result.appendChild("id", DataModelUtils.buildMediaId(mediaId, videoType));
		result.appendChild("name", root.getAttributeValue("name"));
		result.appendChild("desc", root.getAttributeValue("desc"));

		XulDataNode tags = result.appendChild("tags");
		// kind,area,show_time,user_score,play_count
		DataModelUtils.addNotEmptyTag(tags, null, "sort", root.getAttributeValue("kind"));
		DataModelUtils.addNotEmptyTag(tags, null, "country", root.getAttributeValue("area"));
		DataModelUtils.addNotEmptyTag(tags, null, "years", root.getAttributeValue("show_time"));
		DataModelUtils.addNotEmptyTag(tags, null, "score", root.getAttributeValue("user_score"));
		DataModelUtils.addNotEmptyTag(tags, null, "play-count", root.getAttributeValue("play_count"));

		XulDataNode relatedPersons = result.appendChild("related_persons");
		{
			// Actors and then directors become "item" children with the role both as an attribute
			// and as a child, so the size attribute counts both lists together.
			XulDataNode actorListNode = root.getChildNode("actor_list");
			if (actorListNode != null) {
				XulDataNode actorNode = actorListNode.getFirstChild();
				for (; actorNode != null; actorNode = actorNode.getNext()) {
					XulDataNode item = relatedPersons.appendChild("item");
					item.setAttribute("role", "actor");
					item.appendChild("id", actorNode.getAttributeValue("id"));
					item.appendChild("name", actorNode.getAttributeValue("name"));
					item.appendChild("role", "actor");
				}
			}

			XulDataNode directorList = root.getChildNode("director_list");
			if (directorList != null) {
				XulDataNode actorNode = directorList.getFirstChild();
				for (; actorNode != null; actorNode = actorNode.getNext()) {
					XulDataNode item = relatedPersons.appendChild("item");
					item.setAttribute("role", "director");
					item.appendChild("id", actorNode.getAttributeValue("id"));
					item.appendChild("name", actorNode.getAttributeValue("name"));
					item.appendChild("role", "director");
				}
			}
			relatedPersons.setAttribute("size", String.valueOf(relatedPersons.size()));
		}

		result.appendChild(DataModelUtils.getPostersNode(root));
		XulDataNode indexListNode = root.getChildNode("index_list");
		if (indexListNode != null) {
			XulDataNode playlist = result.appendChild("playlist");
			playlist.setAttribute("type", "main");
			for (XulDataNode playNode = indexListNode.getFirstChild(); playNode != null; playNode = playNode.getNext()) {
				XulDataNode item = playlist.appendChild("item");
				String index = playNode.getAttributeValue("index");
				// The server index is shifted by one for the index attribute: "0" becomes 1. The
				// episode id keeps the unshifted index string.
				item.setAttribute("index", XulUtils.tryParseInt(index) + 1);
				item.appendChild("id", DataModelUtils.buildMediaId(mediaId, videoType, index));

				String name = playNode.getAttributeValue("name");
				if (!TextUtils.isEmpty(name)) {
						item.appendChild("name", name);
				}

				String desc = playNode.getAttributeValue("desc");
				if (!TextUtils.isEmpty(desc)) {
						item.appendChild("desc", desc);
				}

				XulDataNode mediaListNode = playNode.getChildNode("media_list");
				StringBuffer resolutionBuffer = new StringBuffer();
				if (mediaListNode != null) {
					for (XulDataNode mediaNode = mediaListNode.getFirstChild(); mediaNode != null; mediaNode = mediaNode.getNext()) {
						String resolution = mediaNode.getAttributeValue("type");
						if (!TextUtils.isEmpty(resolution)) {
							// Each non-empty media type is prefixed with a comma, and substring(1)
							// later removes the first one; types "hd" and "sd" plus auto become
							// "hd,sd,auto".
							resolutionBuffer.append("," + resolution);
						}
					}
				}

				// hls_multi_kbps is read from the root, not the episode, so a value of "1" adds
				// "auto" to every episode.
				String hlsMultiKbps = root.getAttributeValue("hls_multi_kbps");
				if (!TextUtils.isEmpty(hlsMultiKbps) && "1".equals(hlsMultiKbps)) {
					resolutionBuffer.append(",auto");
				}
				if (resolutionBuffer.length() > 0) {
					item.appendChild("resolution", resolutionBuffer.substring(1));
				}
			}
			String totalNum = indexListNode.getAttributeValue("count_num");
			// size is the number of items built here, while total is the count_num from the
			// server.
			playlist.setAttribute("size", playlist.size());
			playlist.setAttribute("total", totalNum);
			return XulUtils.tryParseInt(totalNum);
		}
		return 0;
	}

	/**
	 * Returns null instead of throwing when the stream cannot be parsed, and buildVodInfo treats
	 * that as an empty result.
	 */
	private XulDataNode parseServerData(InputStream serverData) {
		XulDataNode root = null;
		try {
			root = XulDataNode.build(serverData);
		} catch (Exception e) {
			XulLog.w(TAG, "Parse media data failed!");
		}
		return root;
	}
	public XulDataOperation requestVodInfoV3(final XulDataServiceContext ctx, final XulClauseInfo clauseInfo, final DataModelUtils.MediaId mediaId) {
    	// exec sends the GET and returns true at once. The result reaches the callback later, from
    	// the response handler, through ctx.deliverResult.
    	XulDataOperation dataOperation=new XulDataOperation() {
            @Override
            public boolean exec(final XulDataCallback callback) throws XulDataException {
                // The clause is captured before the request so the asynchronous handler can
                // deliver against it.
                final XulDataService.Clause clause = clauseInfo.getClause();
                TestProvider.createApiHttpTask(ctx, "n39_a_24")
                        .addQuery("nns_video_id", mediaId.videoId)
                        .addQuery("nns_video_type", mediaId.videoTypeId())
                        .get(new XulHttpStack.XulHttpResponseHandler() {
                            @Override
                            public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {


                                try {
									XulDataNode result = XulDataNode.obtainDataNode("media");
									XulDataNode data=XulDataNode.build(response.data);
									// If buildVodInfoV3 returns early on a missing node, the node
									// delivered is the bare "media" node with no children.
									buildVodInfoV3(result,data);
									ctx.deliverResult(callback, clause, result);
								} catch (Exception e) {
									// A parse failure logs and delivers an empty media node to the
									// callback.
									e.printStackTrace();
									ctx.deliverResult(callback, clause, XulDataNode.obtainDataNode("media"));
								}
                                return 0;
                            }
                        });
                return true;
            }
        };
    	return  dataOperation ;
    }
	/**
	 * Reads the first child of the response and its arg_list/vod_info section, and appends nothing
	 * if either is missing.
	 */
	private void buildVodInfoV3(XulDataNode result, XulDataNode data) {
		if(data==null){
			return ;
		}
		XulDataNode child=data.getFirstChild();
		if(child==null){
			return;
		}
		XulDataNode vodInfoNode=child.getChildNode("arg_list","vod_info");

		if(vodInfoNode==null){
			return ;
		}
		String mediaId = child.getChildNodeValue("id");
		String videoType = "0";
		result.appendChild("id", DataModelUtils.buildMediaId(mediaId, videoType));
		// Through addNotEmptyChild, name, desc and cp_id are always present as children, holding
		// an empty string when the server gives nothing.
		addNotEmptyChild(result,"name",child.getChildNodeValue("name"));
		addNotEmptyChild(result,"desc",vodInfoNode.getChildNodeValue("summary"));
		addNotEmptyChild(result,"cp_id",vodInfoNode.getChildNodeValue("cp_id"));
		XulDataNode tags = result.appendChild("tags");
		String onlineTime=vodInfoNode.getChildNodeValue("show_time");
		if(!TextUtils.isEmpty(onlineTime)){
			// Only the part before the first "-" is kept and wrapped in parentheses, so a value
			// shaped "YYYY-MM-DD" becomes "(YYYY)"; a value without "-" is wrapped whole.
			String []check_halt =onlineTime.split("-");
			if(check_halt!=null&&check_halt.length>0){
				onlineTime="(%s)";
				onlineTime=String.format(onlineTime,check_halt[0]);
				XulLog.d(TAG,"onlineTime=="+onlineTime);
				DataModelUtils.addNotEmptyTag(tags,null,"year",onlineTime);
			}
		}
        // Both counts must be present and numeric or this throws, which the caller catches and
        // then delivers an empty media node.
        int index_count=Integer.parseInt(vodInfoNode.getChildNodeValue("index_count"));
        // The newest index plus one is compared with the total count. With index_count 40 and
        // video_new_index 11, update_index is 12 and the label reads "更新至12集" ("updated to episode
        // 12"). With video_new_index 39 it is 40, not less than 40, so the label reads "共40集" ("40
        // episodes in total").
        int update_index=Integer.parseInt(vodInfoNode.getChildNodeValue("video_new_index"))+1;
        String index_num="";
        if(index_count>update_index){
            index_num="更新至"+update_index+"集";
        }else{
            index_num="共"+index_count+"集";
        }
        String index_ui_style=vodInfoNode.getChildNodeValue("index_ui_style");
		DataModelUtils.addNotEmptyTag(tags,null,"sort",vodInfoNode.getChildNodeValue("kind"));
		DataModelUtils.addNotEmptyTag(tags,null,"country",vodInfoNode.getChildNodeValue("area"));
		DataModelUtils.addNotEmptyTag(tags,null,"score",vodInfoNode.getChildNodeValue("user_score"));
		DataModelUtils.addNotEmptyTag(tags,null,"play-count",vodInfoNode.getChildNodeValue("play_count"));
		DataModelUtils.addNotEmptyTag(tags,null,"index_count",index_num);
        DataModelUtils.addNotEmptyTag(tags,null,"time_len",vodInfoNode.getChildNodeValue("time_len"));
        DataModelUtils.addNotEmptyTag(tags,null,"index_ui_style",index_ui_style);

		XulDataNode relatedPersons = result.appendChild("related_persons");
		{
			// People are read from actor_label and director_label under their label lists, with
			// ids taken from label_id.
			XulDataNode actorListNode = vodInfoNode.getChildNode("actor_label_list","actor_label");
			if (actorListNode != null) {
				XulDataNode actorNode = actorListNode.getFirstChild();
				for (; actorNode != null; actorNode = actorNode.getNext()) {
					XulDataNode item = relatedPersons.appendChild("item");
					item.setAttribute("role", "actor");
					item.appendChild("id", actorNode.getChildNodeValue("label_id"));
					// A missing name still produces an empty name child, while the id child is
					// appended as returned.
					addNotEmptyChild(item, "name", actorNode.getChildNodeValue("name"));
					item.appendChild("role", "actor");
				}
			}

			XulDataNode directorList =vodInfoNode.getChildNode("director_label_list","director_label");
			if (directorList != null) {
				XulDataNode actorNode =directorList.getFirstChild();
				for (; actorNode != null; actorNode = actorNode.getNext()) {
					XulDataNode item = relatedPersons.appendChild("item");
					item.setAttribute("role", "director");
					item.appendChild("id", actorNode.getChildNodeValue("label_id"));
					addNotEmptyChild(item, "name", actorNode.getChildNodeValue("name"));
					item.appendChild("role", "director");
				}
			}
			relatedPersons.setAttribute("size", String.valueOf(relatedPersons.size()));
		}

		// Posters are built from the first child: its img_v, img_h and img_s, plus the corner mark
		// inside vod_info.
		result.appendChild(getPostersdetail(child));
	}
	private XulDataNode getPostersdetail(XulDataNode build){
        String imgV=build.getChildNodeValue("img_v");
        String imgH=build.getChildNodeValue("img_h");
        String imgS=build.getChildNodeValue("img_s");
  		// The corner mark image comes from corner_mark_img_2 under arg_list/vod_info/corner_mark
  		// and stays "" when either node is missing.
  		XulDataNode coirnerimg=build.getChildNode("arg_list","vod_info");
       	String imgCM="";
       	if(coirnerimg!=null){
			XulDataNode cornerMark=coirnerimg.getChildNode("corner_mark");
			if(cornerMark!=null){
				imgCM=cornerMark.getChildNodeValue("corner_mark_img_2");
			}
		}
		// The main poster is picked by selectFirstNotEmptyString from vertical, then horizontal,
		// then square. Each candidate and the corner mark is passed to imageListAddItem under its
		// own label.
		String mainImg= DataModelUtils.selectFirstNotEmptyString(imgV,imgH,imgS);
		XulDataNode postersNode = XulDataNode.obtainDataNode("posters");
		DataModelUtils.imageListAddItem(postersNode,mainImg,"main");
		DataModelUtils.imageListAddItem(postersNode,imgV,"vertical");
		DataModelUtils.imageListAddItem(postersNode,imgH,"horizontal");
		// The label "squire" is what callers of this detail poster list receive. buildItemImages
		// uses "square".
		DataModelUtils.imageListAddItem(postersNode,imgS,"squire");
		DataModelUtils.imageListAddItem(postersNode,imgCM,"corner-mark");
		// size is taken after all five imageListAddItem calls, so it counts whatever entries those
		// calls added.
		postersNode.setAttribute("size", String.valueOf(postersNode.size()));
		return postersNode;

	}
	/**
	 * Always appends the tag, using "" for a null or empty value, so readers can rely on the child
	 * existing.
	 */
	private void addNotEmptyChild(XulDataNode result,String tag,String nodeValue){
		if(TextUtils.isEmpty(nodeValue)){
			result.appendChild(tag,"");
		}else{
			result.appendChild(tag,nodeValue);
		}
	}
	/**
	 * Candidate images are taken from six attributes. The main image is picked in the order img_1,
	 * img_v, img_h, img_0, img_2, img_s.
	 */
	private void buildItemImages(XulDataNode node,XulDataNode itemInfo,String imgNodeName){
		String imgLarge = itemInfo.getAttributeValue("img_0");
		String imgMiddle = itemInfo.getAttributeValue("img_1");
		String imgSmall = itemInfo.getAttributeValue("img_2");
		String imgH = itemInfo.getAttributeValue("img_h");
		String imgV= itemInfo.getAttributeValue("img_v");
		String imgS= itemInfo.getAttributeValue("img_s");
		String mainImage = DataModelUtils.selectFirstNotEmptyString(imgMiddle, imgV,imgH,imgLarge,imgSmall,imgS);
		// When no candidate is non-empty, no image node is appended at all, so callers must allow
		// the named child to be absent.
		if (!TextUtils.isEmpty(mainImage)) {
			XulDataNode posters = node.appendChild(imgNodeName);
			DataModelUtils.imageListAddItem(posters, mainImage, "main");
			DataModelUtils.imageListAddItem(posters, imgLarge, "large");
			DataModelUtils.imageListAddItem(posters, imgMiddle, "middle");
			DataModelUtils.imageListAddItem(posters, imgSmall, "small");
			DataModelUtils.imageListAddItem(posters, imgV, "vertical");
			DataModelUtils.imageListAddItem(posters, imgH, "horizontal");
			DataModelUtils.imageListAddItem(posters, imgS, "square");
		}
	}
}
