// 后端替身：a stand-in for the servers the app talks to (e-bike rental, substitute driving,
// car brands, payment platform). All state is kept in memory and lost on stop; bikes, fences,
// brands and the brand logo come from stubs/data/backend (class path resources /backend/...).
// One context at "/" dispatches on the ending of the request path, so any base URL works, and
// so do absolute URIs of requests sent through an HTTP proxy.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Serves every endpoint through one synchronized route, so the in-memory orders, payments and
 * sequence counters change one request at a time. Unlike a live service, each getuserpushdata poll
 * moves a drive order one state forward and places the driver on the straight line between its two
 * ends. A bike order's paystate becomes "1" only through payEBikeOrder; neither prepay nor
 * appQuery ever changes it.
 */
public class BackendServer {

    /** 代驾司机：姓名、身份证号、电话 */
    private static final String[][] DRIVERS = {
            {"张建国", "530301198506124512", "13887412345"},
            {"李明华", "532301197903086619", "13577128866"},
            {"王志强", "530102199011230035", "15987103322"}};

    private final HttpServer server;
    private final ExecutorService pool;
    private final JSONArray bikes;
    private final JSONObject fences;
    private final JSONArray brands;
    private final byte[] logo;

    private final List<BikeOrder> bikeOrders = new ArrayList<>();
    private final List<String[]> works = new ArrayList<>();          // {userid, description, bytes}
    private final Map<Integer, DriveOrder> driveOrders = new HashMap<>();
    private final Map<String, DriveOrder> activeDrive = new HashMap<>();   // by userid
    private final Map<String, String[]> payments = new HashMap<>();  // tn -> {merchantId, bankId, payId, money, seconds}
    private int bikeOrderSeq = 0;
    private int driveOrderSeq = 0;
    private int paySeq = 0;

    private static class BikeOrder {
        int id;
        String orderno, mangoorderno, plateno, userid;
        String state = "1", paystate = "0", templockstate = "0";
        long start;
        int[] fee;   // 还车时定下的 {骑行费, 调度费}，骑行中为 null
        boolean paidReported;
    }

    private static class DriveOrder {
        int id, state, driver;
        String userid, username, startaddress, endaddress, platenumber, carbrand;
        double[] start, end;   // {lat, lng}
    }

    private static class Req {
        String path;
        Map<String, String> p = new HashMap<>();
        Map<String, byte[]> files = new HashMap<>();

        String s(String k) {
            String v = p.get(k);
            return v == null ? "" : v.trim();
        }
    }

    private static class Resp {
        final int status;
        final String type;
        final byte[] body;

        Resp(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Resp json(int status, String text) {
            return new Resp(status, "application/json;charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private BackendServer(int port) throws Exception {
        bikes = new JSONArray(new String(resource("bikes.json"), StandardCharsets.UTF_8));
        fences = new JSONObject(new String(resource("fences.json"), StandardCharsets.UTF_8));
        brands = new JSONArray(new String(resource("brands.json"), StandardCharsets.UTF_8));
        logo = resource("logo.png");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "backend-stub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    public static BackendServer start(int port) {
        try {
            return new BackendServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (Exception e) {
            throw new IllegalStateException("数据文件无法解析", e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9887;
        BackendServer s = start(port);
        System.out.println("BackendServer listening on http://127.0.0.1:" + s.port());
        Thread.currentThread().join();
    }

    /** 测试用：把电踏车订单标记为已支付 */
    public synchronized void payEBikeOrder(int orderId) {
        bikeOrders.stream().filter(o -> o.id == orderId).forEach(o -> o.paystate = "1");
    }

    /** 测试用：收到的工单与报损描述，按到达顺序 */
    public synchronized List<String> workOrders() {
        return works.stream().map(w -> w[1]).collect(Collectors.toList());
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        Resp r;
        try {
            r = route(parse(ex));
        } catch (Exception e) {
            e.printStackTrace();
            r = Resp.json(500, "{\"boolResult\":false,\"desc\":\"服务器异常\"}");
        }
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
        if (r.body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(r.body);
            }
        }
        ex.close();
    }

    private static Req parse(HttpExchange ex) throws Exception {
        Req q = new Req();
        q.path = ex.getRequestURI().getPath();
        form(ex.getRequestURI().getRawQuery(), q.p);
        byte[] body;
        try (InputStream in = ex.getRequestBody()) {
            body = in.readAllBytes();
        }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        type = type == null ? "" : type;
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (type.toLowerCase().startsWith("multipart/")) {
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
            if (m.find()) {
                multipart(new String(body, StandardCharsets.ISO_8859_1), m.group(1), q);
            }
        } else if (type.contains("json") || text.startsWith("{")) {
            JSONObject j = text.startsWith("{") ? new JSONObject(text) : new JSONObject();
            for (Iterator<String> it = j.keys(); it.hasNext(); ) {
                String k = it.next();
                q.p.put(k, j.optString(k));
            }
        } else {
            form(text, q.p);
        }
        return q;
    }

    private static void form(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            into.put(decode(k), decode(v));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /** 按 boundary 切分；ISO-8859-1 字符串与字节一一对应，文件内容原样保留 */
    private static void multipart(String body, String boundary, Req q) {
        String[] parts = body.split("\r\n--" + Pattern.quote(boundary));
        for (String part : parts) {
            int headEnd = part.indexOf("\r\n\r\n");
            String name = headEnd < 0 ? null : attr(part.substring(0, headEnd), "name");
            if (name == null) {
                continue;
            }
            byte[] content = part.substring(headEnd + 4).getBytes(StandardCharsets.ISO_8859_1);
            if (attr(part.substring(0, headEnd), "filename") != null) {
                q.files.put(name, content);
            } else {
                q.p.put(name, new String(content, StandardCharsets.UTF_8));
            }
        }
    }

    private static String attr(String head, String key) {
        Matcher m = Pattern.compile("(?i)(?:^|[;\\s])" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private synchronized Resp route(Req q) throws Exception {
        String path = q.path;
        int logoAt = path.indexOf("/CarBrandLogo/");
        if (logoAt >= 0) {
            return logo(path.substring(logoAt + "/CarBrandLogo/".length()));
        }
        if (path.endsWith("/prepay")) {
            return new Resp(200, "text/plain;charset=utf-8", prepay(q).getBytes(StandardCharsets.UTF_8));
        }
        String json = api(q, path.endsWith("/mongobike/bikeworkOrde") ? "mongobike/bikeworkOrde"
                : path.substring(path.lastIndexOf('/') + 1));
        return json != null ? Resp.json(200, json) : Resp.json(404, fail("接口不存在：" + path));
    }

    private String api(Req q, String name) throws Exception {
        switch (name) {
            case "bike": return bikeList(q);
            case "polygon": return polygon(q);
            case "bikeid": return bikeInfo(q);
            case "ordercreate": return orderCreate(q);
            case "querymongoorder": return queryOrder(q);
            case "querymongoorderid": return queryFees(q);
            case "orderlock": return tempLock(q, true);
            case "orderunLock": return tempLock(q, false);
            case "orderunfinish": return orderFinish(q);
            case "bikeworkOrde": return workOrder(q, true);
            case "mongobike/bikeworkOrde": return workOrder(q, false);
            case "getUserOrder": return getUserOrder(q);
            case "createOrder": return createDriveOrder(q);
            case "DeleteOrder": return deleteDriveOrder(q);
            case "getuserpushdata": return pushData(q);
            case "changeEndSite": return changeEnd(q);
            case "getOrderTrace": return orderTrace(q);
            case "getCarBrandList": return brandList(q);
            case "appQuery.action": return appQuery(q);
            default: return null;
        }
    }

    private static String ok(Object obj) throws Exception {
        return new JSONObject().put("boolResult", true).put("obj", obj).toString();
    }

    private static String fail(String desc) throws Exception {
        return new JSONObject().put("boolResult", false).put("desc", desc).toString();
    }

    private static JSONObject code(String code, String msg) throws Exception {
        JSONObject o = new JSONObject().put("code", code);
        return msg == null ? o : o.put("msg", msg);
    }

    // ---------------------------------------------------------------- 电踏车

    private String bikeList(Req q) throws Exception {
        double[] at = lngLat(q.s("lngLat"));
        if (at == null) {
            return ok(code("FAIL", "位置参数错误"));
        }
        JSONArray data = new JSONArray();
        for (int i = 0; i < bikes.length(); i++) {
            JSONObject b = bikes.getJSONObject(i);
            double[] p = lngLat(b.getString("lngLat"));
            if (distance(at[1], at[0], p[1], p[0]) <= 3000 && rideOf(b.getString("plateNo")) == null) {
                data.put(new JSONObject().put("id", b.get("id")).put("lngLat", b.getString("lngLat"))
                        .put("plateNo", b.getString("plateNo")).put("isValid", b.optBoolean("isValid"))
                        .put("power", b.optDouble("power")));
            }
        }
        return ok(code("SUCCESS", null).put("data", data));
    }

    private String polygon(Req q) throws Exception {
        if (!q.s("lngLat").isEmpty() && lngLat(q.s("lngLat")) == null) {
            return ok(code("FAIL", "位置参数错误"));
        }
        return ok(code("SUCCESS", null).put("data", new JSONObject(fences.toString())));
    }

    private String bikeInfo(Req q) throws Exception {
        JSONObject b = bike(plateOf(q.s("plateNo")));
        if (b == null) {
            return fail("未找到该电踏车");
        }
        if (rideOf(b.getString("plateNo")) != null) {
            return ok(code("FAIL", "车辆使用中"));
        }
        return ok(code("SUCCESS", null).put("data", new JSONObject().put("plateNo", b.getString("plateNo"))
                .put("power", b.optDouble("power")).put("mileage", b.optInt("mileage"))));
    }

    private String orderCreate(Req q) throws Exception {
        String uid = q.s("userid");
        JSONObject b = bike(plateOf(q.s("plateno")));
        String why = uid.isEmpty() ? "缺少用户编号" : openOrder(uid) != null ? "您有未结束的骑行订单"
                : b == null ? "未找到该电踏车" : rideOf(b.getString("plateNo")) != null ? "车辆使用中"
                : !b.optBoolean("isValid") ? "车辆暂不可用" : null;
        if (why != null) {
            return fail(why);
        }
        BikeOrder o = new BikeOrder();
        o.id = ++bikeOrderSeq;
        o.start = System.currentTimeMillis();
        String stamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(o.start));
        o.orderno = "EB" + stamp + String.format("%04d", o.id);
        o.mangoorderno = "MG" + stamp + String.format("%04d", o.id);
        o.plateno = b.getString("plateNo");
        o.userid = uid;
        bikeOrders.add(o);
        return ok(orderJson(o));
    }

    private String queryOrder(Req q) throws Exception {
        BikeOrder o = latestOrder(q.s("userid"));
        // 已支付的结束订单只报告一次，之后页面可以重新扫码骑行
        if (o == null || ("5".equals(o.state) && "1".equals(o.paystate) && o.paidReported)) {
            return fail("无订单");
        }
        if ("5".equals(o.state) && "1".equals(o.paystate)) {
            o.paidReported = true;
        }
        return ok(orderJson(o));
    }

    private String queryFees(Req q) throws Exception {
        String uid = q.s("userid");
        int id = intOf(q.s("orderid"));
        for (BikeOrder o : bikeOrders) {
            if (o.id == id && (uid.isEmpty() || uid.equals(o.userid))) {
                return ok(new JSONObject().put("details", details(fees(o))));
            }
        }
        return fail("订单不存在");
    }

    /** 临时锁车：状态 1/2/4 -> 3；临时开锁：3 -> 4 */
    private String tempLock(Req q, boolean lock) throws Exception {
        BikeOrder o = latestOrder(q.s("userid"));
        if (o == null) {
            return fail("无订单");
        }
        if (!o.state.matches(lock ? "[124]" : "3")) {
            return ok(code("FAIL", lock ? "当前无骑行中订单" : "当前无临时锁车订单"));
        }
        o.state = lock ? "3" : "4";
        o.templockstate = lock ? "1" : "0";
        return ok(code("SUCCESS", null));
    }

    private String orderFinish(Req q) throws Exception {
        BikeOrder o = openOrder(q.s("userid"));
        if (o == null) {
            return ok(new JSONObject().put("mongoorder", code("FAIL", "无进行中订单")));
        }
        int[] f = o.fee = fees(o);
        o.state = "5";
        o.paystate = "0";
        o.templockstate = "0";
        JSONObject data = new JSONObject().put("totalFee", (f[0] + f[1]) / 100.0).put("details", details(f));
        return ok(new JSONObject().put("mongoorder", code("SUCCESS", null).put("data", data)));
    }

    /** 停车区外的拍照工单（photo）或结算页的报损 */
    private String workOrder(Req q, boolean photo) throws Exception {
        byte[] file = q.files.get("file");
        if (photo && (file == null || file.length == 0)) {
            return ok(code("FAIL", "未收到图片"));
        }
        if (!photo && q.s("description").isEmpty()) {
            return ok(code("FAIL", "报损内容不能为空"));
        }
        works.add(new String[]{q.s("userid"), q.s("description"), String.valueOf(photo ? file.length : 0)});
        return ok(code("SUCCESS", null));
    }

    /** 骑行费与调度费（分）：每开始一分钟 12 分，最低 200 分；车不在任何停车点内收调度费 500 分 */
    private int[] fees(BikeOrder o) {
        if (o.fee != null) {
            return o.fee;
        }
        long minutes = (System.currentTimeMillis() - o.start + 59999) / 60000;
        int ride = (int) Math.max(200, minutes * 12);
        JSONObject b = bike(o.plateno);
        double[] p = b == null ? null : lngLat(b.optString("lngLat"));
        return new int[]{ride, p != null && inParkingLot(p[0], p[1]) ? 0 : 500};
    }

    private static JSONArray details(int[] f) throws Exception {
        return new JSONArray().put(new JSONObject().put("name", "骑行费").put("amount", f[0]))
                .put(new JSONObject().put("name", "调度费").put("amount", f[1]));
    }

    private JSONObject orderJson(BikeOrder o) throws Exception {
        int[] f = "5".equals(o.state) ? fees(o) : new int[]{0, 0};
        double total = (f[0] + f[1]) / 100.0;
        long n = Math.abs((long) o.userid.hashCode());
        return new JSONObject().put("id", o.id).put("orderno", o.orderno).put("mangoorderno", o.mangoorderno)
                .put("plateno", o.plateno).put("state", o.state).put("paystate", o.paystate)
                .put("templockstate", o.templockstate).put("starttime", o.start).put("timecreated", o.start)
                .put("userid", o.userid).put("username", "用户" + o.userid)
                .put("userphone", "138" + String.format("%08d", n % 100000000L))
                .put("cardno", "6217" + String.format("%012d", n % 1000000000000L))
                .put("totalprice", total).put("totalrealpayment", "1".equals(o.paystate) ? total : 0)
                .put("returnfund", 0);
    }

    private JSONObject bike(String plate) {
        for (int i = 0; i < bikes.length(); i++) {
            if (bikes.optJSONObject(i).optString("plateNo").equalsIgnoreCase(plate)) {
                return bikes.optJSONObject(i);
            }
        }
        return null;
    }

    /** 正在骑行这辆车的订单 */
    private BikeOrder rideOf(String plate) {
        return bikeOrders.stream().filter(o -> o.plateno.equals(plate) && isOpen(o)).findFirst().orElse(null);
    }

    private BikeOrder latestOrder(String uid) {
        return bikeOrders.stream().filter(o -> o.userid.equals(uid)).reduce((a, b) -> b).orElse(null);
    }

    private BikeOrder openOrder(String uid) {
        BikeOrder o = latestOrder(uid);
        return o != null && isOpen(o) ? o : null;
    }

    private static boolean isOpen(BikeOrder o) {
        return o.state.matches("[1-4]");
    }

    /** 扫码内容 "https://.../download.html?id=CX0001" 或直接的车牌号 */
    private static String plateOf(String s) {
        int i = s.indexOf("id=");
        if (i >= 0) {
            s = s.substring(i + 3);
            int amp = s.indexOf('&');
            s = amp >= 0 ? s.substring(0, amp) : s;
        }
        return s.trim().toUpperCase();
    }

    /** "[lng,lat]" -> {lng, lat}; null when malformed or out of range */
    private static double[] lngLat(String s) {
        String[] parts = s.replace("[", "").replace("]", "").split(",");
        try {
            double lng = Double.parseDouble(parts[0].trim()), lat = Double.parseDouble(parts[1].trim());
            return parts.length == 2 && Math.abs(lng) <= 180 && Math.abs(lat) <= 90 ? new double[]{lng, lat} : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private boolean inParkingLot(double lng, double lat) {
        JSONArray lots = fences.optJSONArray("parkingLots");
        for (int i = 0; lots != null && i < lots.length(); i++) {
            JSONArray ring = lots.optJSONObject(i).optJSONObject("path").optJSONObject("gcj02Geometry")
                    .optJSONArray("coordinates").optJSONArray(0);
            boolean inside = false;
            for (int a = 0, b = ring.length() - 1; a < ring.length(); b = a++) {
                double xa = ring.optJSONArray(a).optDouble(0), ya = ring.optJSONArray(a).optDouble(1);
                double xb = ring.optJSONArray(b).optDouble(0), yb = ring.optJSONArray(b).optDouble(1);
                if ((ya > lat) != (yb > lat) && lng < (xb - xa) * (lat - ya) / (yb - ya) + xa) {
                    inside = !inside;
                }
            }
            if (inside) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- 代驾

    private String getUserOrder(Req q) throws Exception {
        DriveOrder o = activeDrive.get(q.s("userid"));
        return o == null ? fail("无进行中订单") : ok(driveJson(o).put("userid", o.userid).put("username", o.username)
                .put("platenumber", o.platenumber).put("carbrand", o.carbrand).put("state", o.state));
    }

    private String createDriveOrder(Req q) throws Exception {
        String uid = q.s("userid");
        double[] s = latLng(q.s("startlatitude"), q.s("startlongitude"));
        double[] e = latLng(q.s("endlatitude"), q.s("endlongitude"));
        String why = uid.isEmpty() ? "缺少用户编号" : activeDrive.containsKey(uid) ? "您已有进行中的代驾订单"
                : s == null || e == null ? "起点或终点坐标无效" : null;
        if (why != null) {
            return fail(why);
        }
        DriveOrder o = new DriveOrder();
        o.id = ++driveOrderSeq;
        o.driver = (o.id - 1) % DRIVERS.length;
        o.userid = uid;
        o.username = q.s("username");
        o.start = s;
        o.end = e;
        o.startaddress = q.s("startaddress");
        o.endaddress = q.s("endaddress");
        o.platenumber = q.s("platenumber");
        o.carbrand = q.s("carbrand");
        driveOrders.put(o.id, o);
        activeDrive.put(uid, o);
        return ok(o.id);
    }

    private String deleteDriveOrder(Req q) throws Exception {
        DriveOrder o = driveOrders.get(intOf(q.s("id")));
        if (o == null || activeDrive.get(o.userid) != o) {
            return fail("订单不存在");
        }
        o.state = 6;
        activeDrive.remove(o.userid);
        return ok(o.id);
    }

    /** 回答订单当前状态，然后推进一步：0 -> 2 -> 3 -> 4 -> 5，5 回答一次后订单结束 */
    private String pushData(Req q) throws Exception {
        DriveOrder o = activeDrive.get(q.s("userid"));
        if (o == null) {
            return fail("无进行中订单");
        }
        double km = mileage(o);
        double[] at;
        if (o.state == 0) {
            at = new double[]{o.start[0] + 0.004, o.start[1] + 0.004};
        } else if (o.state == 2) {
            at = new double[]{o.start[0] + 0.0008, o.start[1] + 0.0008};
        } else {
            double f = o.state == 3 ? 1 / 3.0 : o.state == 4 ? 2 / 3.0 : 1;
            at = new double[]{o.start[0] + (o.end[0] - o.start[0]) * f, o.start[1] + (o.end[1] - o.start[1]) * f};
        }
        String[] d = DRIVERS[o.driver];
        JSONObject driver = new JSONObject().put("servername", d[0]).put("certno", d[1]).put("officephone", d[2])
                .put("latitude", round(at[0], 6)).put("longitude", round(at[1], 6));
        JSONObject obj = new JSONObject().put("orderstate", o.state).put("orderid", o.id)
                .put("mileage", String.format(Locale.ROOT, "%.2f", km)).put("userpushmsg", driveJson(o).toString())
                .put("userpushdriver", driver.toString());
        if (o.state == 5) {
            activeDrive.remove(o.userid);
        } else {
            o.state = o.state == 0 ? 2 : o.state + 1;
        }
        return ok(obj);
    }

    private String changeEnd(Req q) throws Exception {
        DriveOrder o = activeDrive.get(q.s("userid"));
        if (o == null || (!q.s("id").isEmpty() && intOf(q.s("id")) != o.id)) {
            return fail("订单不存在");
        }
        double[] e = latLng(q.s("latitude"), q.s("longitude"));
        if (e == null) {
            return fail("终点坐标无效");
        }
        o.end = e;
        o.endaddress = q.s("endaddress");
        return ok(o.id);
    }

    private String orderTrace(Req q) throws Exception {
        DriveOrder o = driveOrders.get(intOf(q.s("orderid")));
        if (o == null) {
            return fail("订单不存在");
        }
        JSONObject address = new JSONObject().put("startLatiude", o.start[0]).put("startLongitude", o.start[1])
                .put("endlatitude", o.end[0]).put("endLongitude", o.end[1]);
        JSONArray points = new JSONArray();
        for (int i = 0; i < 10; i++) {
            double f = i / 9.0;
            points.put(new JSONObject().put("latiude", round(o.start[0] + (o.end[0] - o.start[0]) * f, 6))
                    .put("longitude", round(o.start[1] + (o.end[1] - o.start[1]) * f, 6)));
        }
        return ok(new JSONObject().put("addressMap", address).put("positionList", points));
    }

    /** 已行驶公里数：开始服务（状态 4）之前为 0，之后为起点到终点的直线距离 */
    private static double mileage(DriveOrder o) {
        return o.state >= 4 ? round(distance(o.start[0], o.start[1], o.end[0], o.end[1]) / 1000, 2) : 0;
    }

    private static JSONObject driveJson(DriveOrder o) throws Exception {
        double km = mileage(o);
        return new JSONObject().put("id", o.id).put("startaddress", o.startaddress)
                .put("startlatitude", o.start[0]).put("startlongitude", o.start[1]).put("endaddress", o.endaddress)
                .put("endlatitude", o.end[0]).put("endlongitude", o.end[1]).put("mileage", km)
                .put("totalprice", round(20 + 3 * Math.max(0, km - 3), 2));
    }

    private static double[] latLng(String lat, String lng) {
        double[] p = lngLat(lng + "," + lat);
        return p == null ? null : new double[]{p[1], p[0]};
    }

    // ---------------------------------------------------------------- 车辆品牌

    private String brandList(Req q) throws Exception {
        String key = q.s("keyWord");
        if (key.isEmpty()) {
            return fail("缺少参数keyWord");
        }
        JSONArray list = new JSONArray();
        for (int i = 0; i < brands.length(); i++) {
            JSONObject b = brands.getJSONObject(i);
            if ("ALL".equalsIgnoreCase(key) || b.optString("firstletter").equalsIgnoreCase(key)) {
                list.put(new JSONObject(b.toString()));
            }
        }
        return ok(list);
    }

    private Resp logo(String name) throws Exception {
        for (int i = 0; i < brands.length(); i++) {
            JSONObject b = brands.optJSONObject(i);
            if ((b.optString("brandnameeng") + b.optString("logosuffix")).equals(name)) {
                return new Resp(200, "image/png", logo);
            }
        }
        return Resp.json(404, fail("图片不存在"));
    }

    // ---------------------------------------------------------------- 支付平台（从不置为已支付）

    private String prepay(Req q) {
        String[] keys = {"merchantId", "bankId", "payType", "payId", "money", "rate"};
        for (String k : keys) {
            if (q.s(k).isEmpty()) {
                return "";
            }
        }
        if (!java.util.Arrays.asList("999", "105", "991", "992").contains(q.s("bankId"))) {
            return "";
        }
        String tn = "TN" + q.s("merchantId") + String.format("%06d", ++paySeq);
        payments.put(tn, new String[]{q.s("merchantId"), q.s("bankId"), q.s("payId"), q.s("money"),
                String.valueOf(System.currentTimeMillis() / 1000)});
        return tn;
    }

    private String appQuery(Req q) throws Exception {
        String tn = q.s("payid");
        String[] pay = payments.get(tn);
        if (pay == null) {
            return "{}";
        }
        String merchant = pay[0], bank = pay[1], money = pay[3];
        JSONObject data = new JSONObject();
        if ("999".equals(bank)) {
            data.put("qid", tn);
        } else if ("105".equals(bank)) {
            data.put("ccbpayform", "<form id=\"ccbpay\" method=\"post\" action=\"http://127.0.0.1/ccb/pay\">"
                    + "<input type=\"hidden\" name=\"payid\" value=\"" + html(tn) + "\"/>"
                    + "<input type=\"hidden\" name=\"money\" value=\"" + html(money) + "\"/>"
                    + "<input type=\"submit\" value=\"建行支付 " + html(money) + " 元\"/></form>"
                    + "<a href=\"mbspay:payid=" + html(tn) + "&amp;money=" + html(money)
                    + "\">打开建设银行客户端支付</a>");
            data.put("appurl", "http://127.0.0.1/ccb");
        } else if ("992".equals(bank)) {
            String info = "partner=" + merchant + "&out_trade_no=" + tn + "&total_fee=" + money;
            data.put("orderinfo", info + "&sign_type=MD5&sign=" + hash("MD5", info));
        } else if ("991".equals(bank)) {
            Map<String, String> wx = new LinkedHashMap<>();
            wx.put("appid", "wx" + hash("SHA-256", "appid" + merchant).substring(0, 16));
            wx.put("noncestr", hash("MD5", tn));
            wx.put("package", "Sign=WXPay");
            wx.put("partnerid", merchant);
            wx.put("prepayid", "wx" + tn);
            wx.put("timestamp", pay[4]);
            JSONObject info = new JSONObject();
            StringBuilder signed = new StringBuilder();
            for (Map.Entry<String, String> e : wx.entrySet()) {
                info.put(e.getKey(), e.getValue());
                signed.append(signed.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
            }
            data.put("orderinfo", info.put("sign", hash("MD5", signed.toString()).toUpperCase()).toString());
        }
        String b64 = Base64.getEncoder().encodeToString(data.toString().getBytes(StandardCharsets.UTF_8));
        return new JSONObject().put("defaultbank", bank).put("data", b64).toString();
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String hash(String alg, String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance(alg).digest(s.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- 工具

    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static double round(double v, int places) {
        double f = Math.pow(10, places);
        return Math.round(v * f) / f;
    }

    private static int intOf(String s) {
        try {
            return (int) Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static byte[] resource(String name) throws IOException {
        try (InputStream in = BackendServer.class.getResourceAsStream("/backend/" + name)) {
            if (in == null) {
                throw new IOException("缺少数据文件 /backend/" + name + "（stubs/data 应在类路径上）");
            }
            return in.readAllBytes();
        }
    }
}
