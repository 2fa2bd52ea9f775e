/*
 * Encodes outgoing API requests and decodes their responses as a filter in the app's HTTP stack.
 * Each API id, taken from the initial request path, maps to an ApiCodecInfo that lists the allowed
 * request and response modes. packRequest picks one mode for each direction and a key index from
 * the shared key table, and writes them as an eight-digit nns_codec query parameter. It then
 * either copies the queries as they are, or moves most of them into a signed or AES-encrypted
 * nns_pack. handleResponse reads nns_codec back from the sent request to rebuild the same
 * ApiCodecContext and decode the body. The static mode map and key table start with built-in
 * entries that syncN41A1Data can update from a server reply.
 */
package com.dalnorix.senwei.app.ottapi;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Base64InputStream;

import com.dalnorix.senwei.app.ottapi.encrypt.EncryptTools;
import com.dalnorix.xul.Utils.XulMemoryOutputStream;
import com.dalnorix.xul.Utils.XulSparseArray;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xulapp.http.XulHttpFilter;
import com.dalnorix.xulapp.http.XulHttpRequest;
import com.dalnorix.xulapp.http.XulHttpResponse;
import com.dalnorix.xulapp.http.XulHttpStack;
import com.dalnorix.xulapp.utils.XulLog;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Works in two steps on each request: doRequest rewrites the outgoing request, and handleResponse
 * undoes the packing of the response body using the codec that doRequest chose.
 */
public class OttUrlCodec extends XulHttpFilter {
    private static final String TAG = OttUrlCodec.class.getSimpleName();

    @Override
    public String name() {
        return "OTT URL Codec";
    }

    @Override
    public int doRequest(XulHttpStack.XulHttpCtx ctx, XulHttpRequest request) {
        String apiId = ctx.getInitialRequest().path;
        XulHttpRequest xulHttpRequest = packRequest(apiId, request);
        ctx.replaceRequest(xulHttpRequest);
        return 0;
    }

    @Override
    public int handleResponse(XulHttpStack.XulHttpCtx ctx, XulHttpResponse response) {
        if (response.data == null) {
            return 0;
        }
        // ctx.getRequest() is the request as replaced in doRequest, so this is the value
        // packRequest generated.
        String apiCodecId = ctx.getRequest().getQueryString("nns_codec");
        if (TextUtils.isEmpty(apiCodecId)) {
            return 0;
        }
        // A codec string that is not exactly eight characters yields an all-zero context, which
        // the next check treats as nothing to decode.
        ApiCodecContext apiCodecContext = ApiCodecContext.fromCodecInfo(apiCodecId);
        if (apiCodecContext.noDecryptionPack()) {
            return 0;
        }

        try {
            response.data = apiCodecContext.decodeParams(response.data);
        } catch (Exception e) {
            // On a decode failure the exception is logged and response.data is not reassigned.
            XulLog.e(TAG, e);
        }

        return 0;
    }

    /**
     * Keyed by API id; setApiCodecInfo replaces a whole entry at a time.
     */
    static HashMap<String, ApiCodecInfo> _apiCodecMap = new HashMap<>();
    /**
     * Query names left out of the string that hashRequest digests into nns_hash.
     */
    static HashSet<String> _hashExceptions = new HashSet<>();
    /**
     * Query names that stay as plain query parameters instead of going into nns_pack.
     */
    static HashSet<String> _packExceptions = new HashSet<>();

    static {
        _hashExceptions.add("nns_token");
        _hashExceptions.add("nns_user_id");
        _hashExceptions.add("nns_mac_id");
        _hashExceptions.add("nns_mac");
        _hashExceptions.add("nns_smart_card_id");
        _hashExceptions.add("nns_device_id");
        _hashExceptions.add("nns_user_password");
        _hashExceptions.add("nns_webtoken");
        _hashExceptions.add("nns_epg_server");
        _hashExceptions.add("nns_net_id");
        _hashExceptions.add("nns_login_id");
        _hashExceptions.add("nns_ex_data");

        _packExceptions.add("nns_func");
        _packExceptions.add("nns_output_type");
        _packExceptions.add("nns_proxy_cache");
        // Built-in entry: requests to n41_a_1 use mode 2 in both directions from class load,
        // before syncN41A1Data has replaced anything.
        setApiCodecInfo("n41_a_1", "2", "2");
    }

    public static void syncN41A1Data(InputStream data) {
        // Only top-level children named secret_keys or api_encrypt change state; any other child
        // is ignored. An exception stops processing at that point, keeps the updates already made,
        // and is logged rather than thrown.
        try {
            XulDataNode build = XulDataNode.build(data);
            for (XulDataNode node = build.getFirstChild(); node != null; node = node.getNext()) {
                String name = node.getName();
                if ("secret_keys".equals(name)) {
                    updateSecretKeys(node);
                } else if ("api_encrypt".equals(name)) {
                    updateApiEncryptMode(node);
                } else if ("result".equals(name)) {
                }
            }
            XulLog.d("TEST", build);
        } catch (Exception e) {
            XulLog.e(TAG, e);
        }
    }

    private static void updateSecretKeys(XulDataNode secretKeys) {
        // Each child holds either an "il" list of key pairs or a valid_group list. setValidKeys
        // only affects keys already present when it runs, so a valid_group item placed before an
        // il item leaves the keys added later enabled.
        for (XulDataNode keyItem = secretKeys.getFirstChild(); keyItem != null; keyItem = keyItem.getNext()) {
            XulDataNode il = keyItem.getChildNode("il");
            if (il != null) {
                // key pair list
                for (XulDataNode i = il.getFirstChild(); i != null; i = i.getNext()) {
                    String idx = i.getChildNodeValue("sign");
                    String requestEncryptKey = i.getChildNodeValue("request_encrypt_key");
                    String responseEncryptKey = i.getChildNodeValue("response_encrypt_key");
                    // The key text arrives as base64-encoded PEM. Decoding it and then removing
                    // the BEGIN/END armor lines and newlines leaves the bare base64 body that
                    // KeyPair later hands to EncryptTools.
                    String requestEncryptKey1 = new String(Base64.decode(requestEncryptKey, Base64.DEFAULT)).replaceAll("-+(BEGIN|END).*KEY-+|\\n", "");
                    String responseEncryptKey1 = new String(Base64.decode(responseEncryptKey, Base64.DEFAULT)).replaceAll("-+(BEGIN|END).*KEY-+|\\n", "");

                    // The sign value becomes the key index, and request_encrypt_key becomes the
                    // key that encodeParams uses, while response_encrypt_key becomes the key that
                    // decodeParams uses.
                    setKeyPair(XulUtils.tryParseInt(idx), requestEncryptKey1, responseEncryptKey1);
                }
            } else {
                String validGroup = keyItem.getChildNodeValue("valid_group");
                if (validGroup != null) {
                    // For example "1,3" first disables every stored key, then re-enables keys 1
                    // and 3.
                    setValidKeys(validGroup.split(","));
                }
            }
        }
    }

    private static void updateApiEncryptMode(XulDataNode apiEncryptMode) {
        // Items are read from under the first child of api_encrypt. If that node has no children,
        // getFirstChild returns null here, the resulting exception ends the sync, and
        // syncN41A1Data's catch logs it.
        for (XulDataNode item = apiEncryptMode.getFirstChild().getFirstChild(); item != null; item = item.getNext()) {
            String apiId = item.getChildNodeValue("sign");
            String requestEncryptMode = item.getChildNodeValue("request_encrypt_mode");
            String responseEncryptMode = item.getChildNodeValue("response_encrypt_mode");

            // Mode strings are comma-separated lists, for example "1,2", which ApiCodecInfo parses
            // into sorted int arrays.
            setApiCodecInfo(apiId, requestEncryptMode, responseEncryptMode);
        }
    }

    private static void setApiCodecInfo(String apiId, String requestEncryptMode, String responseEncryptMode) {
        _apiCodecMap.put(apiId, new ApiCodecInfo(apiId, requestEncryptMode, responseEncryptMode));
    }

    private static XulHttpRequest packRequest(String apiId, XulHttpRequest request) {
        // With no codec entry for apiId the request is returned unchanged and carries no
        // nns_codec, so its response is also passed through untouched.
        ApiCodecInfo codecInfo = getApiCodec(apiId);
        if (codecInfo != null) {
            // The clone starts without queries so that each original query can be re-added either
            // as a plain parameter or inside nns_pack.
            XulHttpRequest xulHttpRequest = request.makeCloneNoQueryString();
            ApiCodecContext apiCodecContext = codecInfo.generateCodecCtx();
            // nns_codec is added whenever a codec entry exists, even when both modes are 0,
            // because handleResponse depends on it.
            xulHttpRequest.addQueryString("nns_codec", apiCodecContext.getCodec());
            if (apiCodecContext.noEncryptionPack()) {
                if (request.queries != null) {
                    for (Map.Entry<String, String> entry : request.queries.entrySet()) {
                        xulHttpRequest.addQueryString(entry.getKey(), entry.getValue());
                    }
                }
            } else {
                // The hash is taken over the original, unpacked request, meaning its path plus
                // every query not in _hashExceptions.
                xulHttpRequest.addQueryString("nns_hash", hashRequest(request));

                JSONObject paramPackage = new JSONObject();

                if (request.queries != null) {
                    for (Map.Entry<String, String> entry : request.queries.entrySet()) {
                        String key = entry.getKey();
                        // Names in _packExceptions stay readable in the query string; every other
                        // query goes into the JSON package.
                        if (noPack(key)) {
                            xulHttpRequest.addQueryString(key, entry.getValue());
                        } else {
                            try {
                                paramPackage.put(key, entry.getValue());
                            } catch (JSONException e) {
                                XulLog.e(TAG, e);
                            }
                        }
                    }
                }

                try {
                    // If encoding throws, the request is still sent with nns_codec and nns_hash,
                    // but without nns_pack, so the packed queries are dropped.
                    String pack = apiCodecContext.encodeParams(paramPackage.toString());
                    xulHttpRequest.addQueryString("nns_pack", pack);
                } catch (Exception e) {
                    XulLog.e(TAG, "failed to packing parameters!!");
                    XulLog.e(TAG, e);
                }
            }
            request = xulHttpRequest;
        }
        return request;
    }

    private static ApiCodecInfo getApiCodec(String apiId) {
        return _apiCodecMap.get(apiId);
    }

    private static String hashRequest(XulHttpRequest request) {
        // Builds the path followed by "&key=value" for each query not in _hashExceptions, in the
        // order request.queries iterates. For example, path /api with nns_func=a and nns_token=t
        // digests "/api&nns_func=a".
        StringBuilder sb = new StringBuilder();
        sb.append(request.path);
        if (request.queries != null) {
            for (Map.Entry<String, String> entry : request.queries.entrySet()) {
                String key = entry.getKey();
                if (!noHash(key)) {
                    sb.append("&").append(key).append("=").append(entry.getValue());
                }
            }
        }
        return XulUtils.calMD5(sb.toString());
    }

    private static boolean noHash(String key) {
        return _hashExceptions.contains(key);
    }

    private static boolean noPack(String key) {
        return _packExceptions.contains(key);
    }

    /**
     * The allowed modes for one API id, parsed from comma-separated strings. A null or empty
     * string leaves its array null, which generateCodecCtx treats as mode 0.
     */
    static class ApiCodecInfo {
        String apiId;
        int[] encModes;
        int[] decModes;

        public ApiCodecInfo(String apiId, String encModesStr, String decModesStr) {
            this.apiId = apiId;
            if (!TextUtils.isEmpty(encModesStr)) {
                String[] modes = encModesStr.split(",");
                if (modes != null) {
                    encModes = new int[modes.length];
                    for (int i = 0, encModesLength = encModes.length; i < encModesLength; i++) {
                        encModes[i] = XulUtils.tryParseInt(modes[i]);
                    }
                }
            }

            if (!TextUtils.isEmpty(decModesStr)) {
                String[] modes = decModesStr.split(",");
                if (modes != null) {
                    decModes = new int[modes.length];
                    for (int i = 0, encModesLength = decModes.length; i < encModesLength; i++) {
                        decModes[i] = XulUtils.tryParseInt(modes[i]);
                    }
                }
            }
            if (encModes != null) {
                Arrays.sort(encModes);
            }
            if (decModes != null) {
                Arrays.sort(decModes);
            }
        }

        public ApiCodecContext generateCodecCtx() {
            // Each mode is picked with equal chance from its list.
            int encMode = encModes == null ? 0 : encModes[(int) (Math.random() * encModes.length)];
            int decMode = decModes == null ? 0 : decModes[(int) (Math.random() * decModes.length)];

            // A key index is drawn only for a nonzero mode, and separately for each direction, so
            // the two directions may use different keys. For example, encode modes {2} with no
            // decode modes gives codec "2kkk0000", where kkk is the drawn index.
            return ApiCodecContext.fromCodecInfo(encMode, encMode == 0 ? 0 : getRandomKey().idx, decMode, decMode == 0 ? 0 : getRandomKey().idx);
        }
    }

    /**
     * The mode and key index chosen for each direction; getCodec and fromCodecInfo(String) convert
     * it to and from the eight-digit nns_codec value.
     */
    static class ApiCodecContext {
        int encodeCodecMode;
        int encodeKeyPair;
        int decodeCodecMode;
        int decodeKeyPair;

        public ApiCodecContext() {
            encodeCodecMode = 0;
            encodeKeyPair = 0;
            decodeCodecMode = 0;
            decodeKeyPair = 0;
        }

        public ApiCodecContext(int encodeCodecMode, int encodeKeyPair, int decodeCodecMode, int decodeKeyPair) {
            this.encodeCodecMode = encodeCodecMode;
            this.encodeKeyPair = encodeKeyPair;
            this.decodeCodecMode = decodeCodecMode;
            this.decodeKeyPair = decodeKeyPair;
        }

        public String encodeParams(String packedParams) throws Exception {
            // Output layout: one zero byte, then a two-byte little-endian length, then that many
            // bytes of signature or RSA-wrapped AES info, then the payload. The whole is URL-safe
            // base64 without line wrapping so it fits in a query string. A mode other than 1 or 2
            // emits only the zero byte.
            XulMemoryOutputStream resultStream = new XulMemoryOutputStream();

            byte[] packedParamsData = packedParams.getBytes("utf-8");

            KeyPair keyPair = getRsaKeyPair(encodeKeyPair);
            resultStream.write(0);
            if (encodeCodecMode == 1) {
                // sha1-with-rsa
                byte[] signature = EncryptTools.sha1WithRsa(packedParamsData, keyPair.getPrivateKey());
                int signatureLength = signature.length;
                // Only the low 16 bits of the length are written; for example 128 becomes bytes
                // 0x80, 0x00 and 256 becomes 0x00, 0x01.
                resultStream.write(signatureLength & 0xff);
                resultStream.write((0xff00 & signatureLength) / 256);

                resultStream.write(signature, 0, signatureLength);
                // In mode 1 the parameters follow the signature as plain UTF-8; they are signed
                // but not encrypted.
                resultStream.write(packedParamsData, 0, packedParamsData.length);
            } else if (encodeCodecMode == 2) {
                // aes-with-rsa
                JSONObject aesInfo = new JSONObject();
                // The AES settings travel as JSON: mode "0", bits "128", and a fresh random
                // 32-character init and pass for every request, encrypted with the pair's private
                // key.
                aesInfo.put("mode", "0");
                aesInfo.put("bits", "128");
                final String init = EncryptTools.getRandomString(32);
                aesInfo.put("init", init);
                final String password = EncryptTools.getRandomString(32);
                aesInfo.put("pass", password);
                byte[] aesInfoData = EncryptTools.encryptByRsa(aesInfo.toString(), keyPair.getPrivateKey());

                int aesInfoLength = aesInfoData.length;
                resultStream.write(aesInfoLength & 0xff);
                resultStream.write((0xff00 & aesInfoLength) / 256);
                resultStream.write(aesInfoData, 0, aesInfoLength);

                EncryptTools.encryptByAes(packedParamsData, password, null, resultStream);
            }
            return Base64.encodeToString(resultStream.getDataBuffer(), 0, resultStream.getDataSize(), Base64.NO_WRAP | Base64.URL_SAFE);
        }

        public String getCodec() {
            // Formats one digit for each mode and three digits for each key index, so encode mode
            // 2 with key 7 and decode mode 1 with key 12 gives "20071012". A mode of 10 or more,
            // or a key of 1000 or more, makes the string longer than eight characters, and
            // fromCodecInfo(String) then does not parse it.
            return String.format("%1d%03d%1d%03d", encodeCodecMode, encodeKeyPair, decodeCodecMode, decodeKeyPair);
        }

        static ApiCodecContext fromCodecInfo(int encodeCodecMode, int encodeKeyPair, int decodeCodecMode, int decodeKeyPair) {
            return new ApiCodecContext(encodeCodecMode, encodeKeyPair, decodeCodecMode, decodeKeyPair);
        }

        static ApiCodecContext fromCodecInfo(String info) {
            // This reverses getCodec: "20071012" yields modes 2 and 1 with keys 7 and 12.
            ApiCodecContext apiCodecContext = new ApiCodecContext();
            if (info.length() == 8) {
                apiCodecContext.encodeCodecMode = XulUtils.tryParseInt(info.substring(0, 1));
                apiCodecContext.encodeKeyPair = XulUtils.tryParseInt(info.substring(1, 4));
                apiCodecContext.decodeCodecMode = XulUtils.tryParseInt(info.substring(4, 5));
                apiCodecContext.decodeKeyPair = XulUtils.tryParseInt(info.substring(5, 8));
            }
            return apiCodecContext;
        }

        public boolean noEncryptionPack() {
            return encodeCodecMode == 0;
        }

        public boolean noDecryptionPack() {
            return decodeCodecMode == 0;
        }

        public InputStream decodeParams(InputStream is) throws Exception {
            // The response uses the same layout as encodeParams: the body is base64, its first
            // byte is skipped, and the next two bytes form a little-endian length.
            if (noDecryptionPack()) {
                return is;
            }
            Base64InputStream base64InputStream = new Base64InputStream(is, Base64.DEFAULT);
            base64InputStream.read(); // pack-type
            // For example, bytes 0x80, 0x00 give len 128.
            int len = (base64InputStream.read() & 0xff) + (base64InputStream.read() & 0xff) * 256;

            // The key is looked up by index without checking its disabled flag, so a response can
            // still be decoded with a key that setValidKeys has disabled.
            KeyPair keyPair = getRsaKeyPair(decodeKeyPair);

            if (decodeCodecMode == 1) {
                // sha1-with-rsa: the signature, then the data it signs; data whose signature
                // the public key does not verify is not passed on.
                XulMemoryOutputStream outputStream = new XulMemoryOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                // The whole rest of the stream is buffered because verification needs the
                // signature and all the data together.
                while ((n = base64InputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, n);
                }
                byte[] dataBuffer = outputStream.getDataBuffer();
                int sz = outputStream.getDataSize();
                // Fewer bytes than the declared signature length means the body was cut short.
                if (sz < len) {
                    throw new EOFException();
                }
                // The first len bytes are the signature, and the bytes after them are the data it
                // must match.
                if (!EncryptTools.verifySha1WithRsa(dataBuffer, len, sz - len, Arrays.copyOf(dataBuffer, len), keyPair.getPublicKey())) {
                    throw new SignatureException("response signature does not verify");
                }
                is = new ByteArrayInputStream(dataBuffer, len, sz - len);
            } else if (decodeCodecMode == 2) {
                // aes-with-rsa
                byte[] bytes = new byte[len];
                int off = 0;
                while (off < len) {
                    // The loop repeats because a single read may return fewer bytes than
                    // requested; hitting end of stream before len bytes is an error.
                    int n = base64InputStream.read(bytes, off, len - off);
                    if (n < 0) {
                        throw new EOFException();
                    }
                    off += n;
                }
                // The unwrapped JSON supplies the pass and init that the AES step needs.
                String aesInfoStr = EncryptTools.decryptByRsa(bytes, keyPair.getPublicKey());

                JSONObject aesInfo = new JSONObject(aesInfoStr);
                XulMemoryOutputStream outputStream = new XulMemoryOutputStream();
                EncryptTools.decryptByAes(base64InputStream, aesInfo.optString("pass"), aesInfo.optString("init"), outputStream);
                byte[] dataBuffer = outputStream.getDataBuffer();
                int sz = outputStream.getDataSize();
                // Every trailing zero byte is dropped before the result is exposed; for example,
                // 13 data bytes followed by three zeros yield a 13-byte stream.
                while (sz > 0 && dataBuffer[sz - 1] == 0) {
                    sz--;
                }
                return outputStream.toInputStream(sz);
            }
            // Mode 1 returns the verified data; any other mode returns the stream positioned after
            // the three header bytes.
            return is;
        }
    }

    /**
     * Key pairs by sparse index: the static block fills indexes 0 to 9, and syncN41A1Data adds or
     * updates entries.
     */
    static XulSparseArray<KeyPair> _keypairMap = new XulSparseArray<>();

    /**
     * Holds the key text together with keys parsed from it on demand. The disabled flag is written
     * by setValidKeys and read only by getRandomKey.
     */
    private static class KeyPair {
        int idx;
        String privateKeyStr;
        String publicKeyStr;
        PrivateKey privateKey;
        PublicKey publicKey;
        boolean disabled = false;

        public KeyPair(int idx, String priKey, String pubKey) {
            this.idx = idx;
            this.privateKeyStr = priKey;
            this.publicKeyStr = pubKey;
        }

        public static KeyPair create(int idx, String priKey, String pubKey) {
            return new KeyPair(idx, priKey, pubKey);
        }

        public PrivateKey getPrivateKey() {
            // The key is parsed on first use and cached; updateKeys clears the cache so new text
            // is parsed again.
            if (privateKey == null) {
                privateKey = EncryptTools.getPrivateKey(privateKeyStr);
            }
            return privateKey;
        }

        public PublicKey getPublicKey() {
            if (publicKey == null) {
                publicKey = EncryptTools.getPublicKey(publicKeyStr);
            }
            return publicKey;
        }

        public void updateKeys(String priKey, String pubKey) {
            privateKeyStr = priKey;
            publicKeyStr = pubKey;
            privateKey = null;
            publicKey = null;
        }
    }

    private static KeyPair getRsaKeyPair(int idx) {
        return _keypairMap.get(idx);
    }

    private static void setKeyPair(int idx, String privateKeyStr, String publicKeyStr) {
        // An existing pair is updated in place, so it keeps its disabled flag; a new pair starts
        // enabled.
        KeyPair keyPair = _keypairMap.get(idx);
        if (keyPair == null) {
            keyPair = KeyPair.create(idx, privateKeyStr, publicKeyStr);
            _keypairMap.put(idx, keyPair);
        } else {
            keyPair.updateKeys(privateKeyStr, publicKeyStr);
        }
    }

    private static void setValidKeys(String[] idx) {
        // Every stored key is disabled first, then only the listed indexes that exist are
        // re-enabled; listed indexes with no stored key are ignored.
        for (int i = _keypairMap.nextIdx(-1); i != -1; i = _keypairMap.nextIdx(i)) {
            _keypairMap.get(i).disabled = true;
        }
        for (int i = 0, idxLength = idx.length; i < idxLength; i++) {
            int j = XulUtils.tryParseInt(idx[i]);
            KeyPair keyPair = _keypairMap.get(j);
            if (keyPair != null) {
                keyPair.disabled = false;
            }
        }
    }

    // Advances past a random number of enabled keys, wrapping around the key list at most twice.
    private static KeyPair getRandomKey() {
        // Makes 0 to 4 steps of the shared cursor. Landing on a disabled key adds one more step,
        // so only enabled keys count. Running past the last index wraps to the first index and
        // counts a round, and the second wrap ends the walk, for example when all keys are
        // disabled.
        int skipKeys = (int) (Math.random() * 5);
        int round = 0;
        while (skipKeys-- > 0) {
            do {
                _nextRandomKeyId = _keypairMap.nextIdx(_nextRandomKeyId);
                if (_nextRandomKeyId == -1) {
                    _nextRandomKeyId = _keypairMap.nextIdx(_nextRandomKeyId);
                    round++;
                    if (round >= 2) {
                        break;
                    }
                }
                KeyPair keyPair = _keypairMap.get(_nextRandomKeyId);
                if (keyPair.disabled) {
                    skipKeys++;
                }
                break;
            } while (true);

            if (round >= 2) {
                break;
            }
        }

        // The cursor starts at -1, so when no step was taken it is moved to the first index here.
        if (_nextRandomKeyId == -1) {
            _nextRandomKeyId = _keypairMap.nextIdx(_nextRandomKeyId);
        }

        KeyPair selected = _keypairMap.get(_nextRandomKeyId);
        // If the cursor rests on a disabled key, this scan takes the lowest-indexed enabled key
        // instead and moves the cursor there. If no key is enabled, the disabled key is returned.
        for (int i = _keypairMap.nextIdx(-1); selected != null && selected.disabled && i != -1; i = _keypairMap.nextIdx(i)) {
            if (!_keypairMap.get(i).disabled) {
                _nextRandomKeyId = i;
                selected = _keypairMap.get(i);
            }
        }
        return selected;
    }

    /**
     * The key cursor shared by all calls to getRandomKey; -1 means it is before the first index.
     */
    private static int _nextRandomKeyId = -1;

    static {
        // Ten built-in pairs, each holding the text for privateKeyStr then publicKeyStr. Unlike
        // synced keys, this text is stored exactly as written, with its line breaks intact.
        String[][] DEFAULT_KEYS = new String[][]{
                {"PRIVATE_KEY_PLACEHOLDER_0", "MIGeDP7KGHgZZYh6BZGRHPPWG5WJBBALqZXJeKBNa603iC6Bvc/KnTdT+8RF3Oza\n" +
                        "Z0Va4E2Yt+ojHJurRb0TXXNsaNYjHrMKQPciGajEsW8yrOwxAb5keVuqAkATIkRS\n" +
                        "NVRcYb5SVLUNseNB+TUFOhQfTU5MVh5UQPsKlwYAlaMmpBY3rgFXe19vFnC5P6DH\n" +
                        "bKN+mX8nqk+XX5vVdPtuJQIDAQAB"
                },
                {"PRIVATE_KEY_PLACEHOLDER_1", "MIGiFG6UZZgFEOx7XPLIDFZEV3SCSNZJfSLNkNXn4AJ3n0M/LU3vsWYnFzfrbGIm\n" +
                "9JTZDRAemAa2ArzMJeuOtHiPAxrZUgfrE+l6mfx5jgpPlv79/Pifitq8N0xcMsp6\n" +
                "eaed+9Z6IvMhs8WYpwxMbM0RNlSIYufs4mi02umkFtnCNcO8sBB5/4EDHJBRwoNX\n" +
                "SV7rTMBVAeLZymAAr3rTPwIDAQAB"},
                {"PRIVATE_KEY_PLACEHOLDER_2", "MIGiWR9RKJqYXBb4JSAZNBJYQ3MMQUGNrDDWpPJT4SVrzG3OpNp/kB3dROP3UnXO\n" +
                "sBqcd8pex1dfIw/Pxh4f4UiP2QbgfC8rKIWSgE3BDmjrYsqH8wl35F/CGBoBYCzo\n" +
                "4BdhFzUZpGJpjWZOkAuhD/sT2wl9OR8EpTmWXoUaPqqi+k9SzhgMDFHMTTdldeKA\n" +
                "wx/SWk3o5KR2Gi3hVJ6bvQIDAQAB"},
                {"PRIVATE_KEY_PLACEHOLDER_3", "MIGiMA0GCSqGSIb3DQEBAQUAA4GQADCBjAKBhACzim+yJRheNfYCOBQJSZWii5L2\n" +
                "jlaq24YOB1RCygoCQ4vhjkHZ4WP0LJCmRGSvcfST2xS/F4+d4AEgmFFDzNvlC3b4\n" +
                "uGSgRuQxdIV+MIe8gmocXVxsF9/Qqm6cI1X6FJ6NJ5sXSgYNctXQlAahTpDysKW6\n" +
                "Tx/v4f1Dx6mnzGo3ypCSKQIDAQAB"},
                {"PRIVATE_KEY_PLACEHOLDER_4", "MIGwWY4BLCxDPQs1CQCNURHEH1FJSDQDnGXSaRXOBSdqn5MxXThjCQOH/81/Lkj1\n" +
                "L3pGWEdP/oVM/TBFYUxMKIEZv3UTDU7k2d9MTEonq+DxkNgT0ZVkb6PjdtNG31rN\n" +
                "vx51w6CULmpNjNYvJhJxtlCgHwsaOIoJxvQ86pAaNOHNabiJdzmkw2+PIMrPQQAC\n" +
                "aXu/Gp6W3i6XlxNTaXQ1NQIDAQAB"},
                {"PRIVATE_KEY_PLACEHOLDER_5", "MIGxGC7ITBrNFNz7TVLYSNLUA2AISOUGjZPMnAX5lVgLaCCvcptuHqnV+KvihPPi\n" +
                "yXVSMGrr4EpbbilCuTdkT4I9m/7YaUqjUmh6Z1N8OgPCw+mwflAbOaGf9Qn1Oy+x\n" +
                "aRqbWL22ZypsGGOZRn5+pSAva70O6VCSWoBfOFDsKvM6oMvyIZPOrLaMM8lS8Gwb\n" +
                "rx3v2OfY5KpOZnH+HQ9B1wIDAQAB"},
                {"PRIVATE_KEY_PLACEHOLDER_6", "MIGcYH2RLSvTVIr9ZXGUEKNZQ2DUIEXUtZPKaKLpHtBDCLk+YulpCpZpRwbVS2LZ\n" +
                "CyWLBhJApAb98S5Mi/tmM/6CXSwmymqmnvjsFwBjyxKqRMmpV6nkR3jr50b3E5iO\n" +
                "gm0DNTQsn2N/IhqqI9NAbY1L/J+9JilhaxQ52uIkwGJ0Ye/fAd+9x+IYGttUrThr\n" +
                "o7V+/74D9Glhde/CmuMeBQIDAQAB"},
                {"PRIVATE_KEY_PLACEHOLDER_7", "MIGzTB7VQAiQOFh3DRJVBHNDV0LHAKDEqBBFkLYFM1poqNEMxaR9MIOz4TZ/JYsg\n" +
                        "WAl8/Sn8u00h6Zu0cqmYqnybqpNydwkcZ9LKGEZiDw5cmjZ1c+s6Buzncd2hBVOi\n" +
                        "Eyox/UTE4M9mDvsyto1HejGU67yEivFYzFowwjzPdLwVscd+I3yjT1ftNrSqHZEI\n" +
                        "RSHBgJkRMc9NmpNm9CUuSQIDAQAB"},
                {"PRIVATE_KEY_PLACEHOLDER_8", "MIGyPV6OUSnFICb6KTDCNUJVS1BIPLJDqXIDkEDBAEVu0cvrnoQmRgzqB02Ntoho\n" +
                "9SUP0oXP8ykETvL6NC5tmWQh5GQBEei1EQzx9KhJG7rHRiudeZQp8wlcIByeYfdO\n" +
                "OcUsFhi/VeqMkT5AgTlm/+MOWLPNFkow5KIqD1i5wWJFnH1NWGfh9wbGXG7wkggy\n" +
                "zXwrZGxJ4NgtQtDx5WF82wIDAQAB"},
                {"PRIVATE_KEY_PLACEHOLDER_9", "MIGiUI1ARDoLYPy1KNTYOSKNC1KUERCInZXOnSD3Bgb7I3IQb2I8teDR3R1N21zX\n" +
                        "lX569jcw+qGP6iyJ5Cpcjnpw9Y1dLqlzjD5jdg8EOjH2sxGbYBK8cI+ftVdREEez\n" +
                        "gopYlVftu9oYYuWPS3VE9BMRdXyL4xqoJ/McdsUo4SSf0Xptk9x8QqNGdHyagylH\n" +
                        "aENDzCtrcUTUiAjelb5dqQIDAQAB"}
        };

        // The array position becomes the key index, so codec strings can name keys 0 to 9 before
        // any sync.
        for (int i = 0; i < DEFAULT_KEYS.length; i++) {
            setKeyPair(i, DEFAULT_KEYS[i][0], DEFAULT_KEYS[i][1]);
        }
    }
}
