/*
 * Answers the app's e-shop routes from the JSON tree under "eshop" in the server's db, changing
 * goods stock and orders in place. No payment channel is contacted: order/pay builds both payment
 * messages locally, and for channel 2 it makes the prepayid from the order number and uses a fixed
 * appid and partnerid, whereas a WeChat Pay backend gets the prepayid from WeChat's unified order
 * call.
 */
package ax.cust.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static ax.cust.server.StandInServer.*;

/**
 * The e-shop: /v1/eshop/... The buyer is the device id the app sends as body.userId.
 * Order status (the app's BuyUtils table): 0 unpaid, 2 paid, 3 cancelled, 4 return asked,
 * 5 shipped, 6 received, 7 goods returned, 9 return allowed. Only order/modify (sent by the
 * app after a payment channel reports success) marks an order paid; order/pay records the channel.
 */
final class Eshop {

    private final JsonObject shop;

    Eshop(StandInServer s) {
        shop = s.db.getAsJsonObject("eshop");
    }

    void register(Map<String, Route> r) {
        String p = "/v1/eshop/";

        r.put(p + "advert/query", q -> {
            JsonArray out = new JsonArray();
            for (JsonObject a : list(shop, "adverts"))
                out.add(obj("id", str(a, "id"), "position", str(a, "position"), "smallPath", q.url(str(a, "smallPath")), "url", q.html(str(a, "url"))));
            return ok(obj("list", out));
        });
        r.put(p + "goods/pageQuery", q -> {
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject g : list(shop, "goods")) {
                boolean match = true;
                for (Map.Entry<String, JsonElement> e : q.body.entrySet())
                    if (g.has(e.getKey()) && !str(g, e.getKey()).equals(str(q.body, e.getKey()))) match = false;
                if (match) rows.add(obj("id", str(g, "id"), "name", str(g, "name"), "smallPath", q.url(str(g, "smallPath")),
                        "currentPrice", str(g, "currentPrice"), "oldPrice", str(g, "oldPrice"), "ifGroup", str(g, "ifGroup"),
                        "groupEndTime", str(g, "groupEndTime")));
            }
            return ok(obj("list", q.page(rows)));
        });
        r.put(p + "goods/detail", q -> {
            JsonObject g = find(shop, "goods", "id", q.s("id"));
            if (g == null) return fail("商品不存在");
            JsonArray picList = new JsonArray(), detailPics = new JsonArray(), props = new JsonArray(), labels = new JsonArray();
            for (JsonElement e : g.getAsJsonArray("picList")) picList.add(obj("picPath", q.url(e.getAsString())));
            for (JsonElement e : g.getAsJsonArray("detailPicList")) detailPics.add(obj("detailPicPath", q.url(e.getAsString())));
            for (JsonElement e : g.getAsJsonArray("propertyList")) props.add(obj("propertyName", e.getAsString()));
            for (JsonElement e : g.getAsJsonArray("labelList")) labels.add(obj("labelName", e.getAsString()));
            return ok(obj("id", str(g, "id"), "name", str(g, "name"), "merchantId", str(g, "merchantId"),
                    "merchantName", str(find(shop, "merchants", "id", str(g, "merchantId")), "name"), "start", g.get("start"),
                    "picList", picList, "detailPicList", detailPics, "detailWord", str(g, "detailWord"),
                    "orderPicPath", q.url(str(g, "orderPicPath")), "currentPrice", str(g, "currentPrice"), "oldPrice", str(g, "oldPrice"),
                    "stock", str(g, "stock"), "postMoney", str(g, "postMoney"), "propertyList", props, "ifGroup", str(g, "ifGroup"),
                    "labelList", labels, "groupEndTime", str(g, "groupEndTime"), "saleNum", g.get("saleNum")));
        });
        r.put(p + "order/add", q -> {
            if (q.s("userId").isEmpty()) return fail("缺少设备号");
            JsonObject g = find(shop, "goods", "id", q.s("goodsId"));
            if (g == null) return fail("商品不存在");
            int num, stock = Integer.parseInt(str(g, "stock"));
            try {
                num = Integer.parseInt(q.s("num").trim());
            } catch (NumberFormatException e) {
                return fail("购买数量有误");
            }
            if (num < 1) return fail("购买数量有误");
            if (num > stock) return fail("库存不足");
            for (String k : new String[]{"userName", "userPhone", "userAddress"})
                if (q.s(k).trim().isEmpty()) return fail("收货信息不完整");
            g.addProperty("stock", String.valueOf(stock - num));
            String total = new BigDecimal(str(g, "currentPrice")).multiply(new BigDecimal(num))
                    .add(new BigDecimal(str(g, "postMoney"))).setScale(2, java.math.RoundingMode.HALF_UP).toString();
            String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
            int n = 1;
            while (find(shop, "orders", "orderNo", "E" + day + String.format("%04d", n)) != null) n++;
            String orderNo = "E" + day + String.format("%04d", n);
            JsonArray goodsList = new JsonArray();
            goodsList.add(obj("goodsId", str(g, "id"), "goodsName", str(g, "name"), "propertyName", q.s("propertyName"),
                    "goodsPrice", str(g, "currentPrice"), "num", String.valueOf(num), "goodsSmallPath", str(g, "smallPath"),
                    "orderPicPath", str(g, "orderPicPath")));
            shop.getAsJsonArray("orders").add(obj("orderNo", orderNo, "userId", q.s("userId"), "status", "0",
                    "merchantId", str(g, "merchantId"), "userName", q.s("userName"), "userPhone", q.s("userPhone"),
                    "userAddress", q.s("userAddress"), "userMsg", q.s("userMsg"), "totalMoney", total, "payMoney", total,
                    "crTime", now(), "channel", "", "deliveryNo", "", "deliveryExpressCompany", "", "returnReason", "",
                    "goodsList", goodsList));
            return ok(obj("orderNo", orderNo, "totalMoney", total));
        });
        r.put(p + "order/pay", q -> {
            JsonObject o = order(q.s("orderNo"));
            if (o == null) return fail("订单不存在");
            if (!"0".equals(str(o, "status")) && !"1".equals(str(o, "status"))) return fail("订单当前状态不能支付");
            String channel = q.s("channel");
            String payMsg;
            if ("1".equals(channel)) {
                payMsg = "out_trade_no=\"" + str(o, "orderNo") + "\"&subject=\"" + str(first(o), "goodsName")
                        + "\"&total_fee=\"" + str(o, "payMoney") + "\"&sign_type=\"RSA\"";
            } else if ("2".equals(channel)) {
                String nonce = UUID.randomUUID().toString().replace("-", "");
                String ts = String.valueOf(System.currentTimeMillis() / 1000);
                String prepay = "wx" + str(o, "orderNo");
                payMsg = obj("appid", "wx0000000000000000", "partnerid", "1000000000", "prepayid", prepay, "package", "Sign=WXPay",
                        "noncestr", nonce, "timestamp", ts, "sign", md5(prepay + nonce + ts).toUpperCase()).toString();
            } else {
                return fail("不支持的支付方式");
            }
            o.addProperty("channel", channel);
            return ok(obj("orderNo", str(o, "orderNo"), "channel", channel, "payMsg", payMsg));
        });
        r.put(p + "order/modify", q -> { // payment confirmed by the app after its channel reported success
            JsonObject o = order(q.s("orderNo"));
            if (o == null || !str(o, "userId").equals(q.s("userId"))) return fail("订单不存在");
            if (str(o, "channel").isEmpty()) return fail("订单未发起支付");
            if (!"0".equals(str(o, "status")) && !"1".equals(str(o, "status"))) return fail("订单当前状态不能确认支付");
            o.addProperty("status", "2");
            return ok(obj("orderNo", str(o, "orderNo"), "status", "2"));
        });
        r.put(p + "order/pageQuery", q -> {
            if (q.s("userId").isEmpty()) return fail("缺少设备号");
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject o : list(shop, "orders")) if (str(o, "userId").equals(q.s("userId"))) rows.add(view(q, o));
            Collections.sort(rows, (a, b) -> str(b, "crTime").compareTo(str(a, "crTime")));
            return ok(obj("list", q.page(rows)));
        });
        r.put(p + "order/detail", q -> {
            JsonObject o = order(q.s("orderNo"));
            if (o == null || !str(o, "userId").equals(q.s("userId"))) return fail("订单不存在");
            return ok(view(q, o));
        });
        r.put(p + "order/cancel", q -> move(q, new String[]{"0", "1"}, "3", "订单当前状态不能取消"));
        r.put(p + "order/sure", q -> {
            JsonObject reply = move(q, new String[]{"2", "5"}, "6", "订单当前状态不能确认收货");
            if (str(reply, "code").equals("0")) order(q.s("orderNo")).addProperty("start", q.s("start"));
            return reply;
        });
        r.put(p + "order/applyreturn", q -> {
            JsonObject o = order(q.s("orderNo"));
            if (o == null) return fail("订单不存在");
            String status = str(o, "status");
            if ("9".equals(status)) { // the merchant allowed the return: the buyer sends the goods back
                if (q.s("returnNo").trim().isEmpty() || q.s("returnCompany").trim().isEmpty()) return fail("请填写退货快递信息");
                o.addProperty("returnNo", q.s("returnNo"));
                o.addProperty("returnCompany", q.s("returnCompany"));
                o.addProperty("status", "7");
            } else if ("2".equals(status) || "5".equals(status)) {
                if (q.s("returnReason").trim().isEmpty()) return fail("请填写售后原因");
                o.addProperty("returnReason", q.s("returnReason"));
                o.addProperty("statusBeforeReturn", status);
                o.addProperty("status", "4");
            } else {
                return fail("订单当前状态不能申请售后");
            }
            return ok(obj("orderNo", str(o, "orderNo"), "status", str(o, "status")));
        });
        r.put(p + "order/cancelreturn", q -> {
            JsonObject o = order(q.s("orderNo"));
            return move(q, new String[]{"4"}, o == null || str(o, "statusBeforeReturn").isEmpty() ? "2" : str(o, "statusBeforeReturn"),
                    "订单当前状态不能取消售后");
        });
        r.put(p + "merchant/pageQuery", q -> {
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject m : list(shop, "merchants")) if (q.s("id").isEmpty() || str(m, "id").equals(q.s("id"))) rows.add(m);
            return ok(obj("list", q.page(rows)));
        });
    }

    private JsonObject order(String orderNo) {
        return find(shop, "orders", "orderNo", orderNo);
    }

    private static JsonObject first(JsonObject order) {
        return order.getAsJsonArray("goodsList").get(0).getAsJsonObject();
    }

    /** Moves an order from one of the states to the next one. */
    private JsonObject move(Req q, String[] from, String to, String refusal) {
        JsonObject o = order(q.s("orderNo"));
        if (o == null) return fail("订单不存在");
        for (String f : from) {
            if (f.equals(str(o, "status"))) {
                if ("3".equals(to)) { // cancelled: the goods go back to stock
                    JsonObject g = find(shop, "goods", "id", str(first(o), "goodsId"));
                    if (g != null) g.addProperty("stock", String.valueOf(Integer.parseInt(str(g, "stock")) + Integer.parseInt(str(first(o), "num"))));
                }
                o.addProperty("status", to);
                return ok(obj("orderNo", str(o, "orderNo"), "status", to));
            }
        }
        return fail(refusal);
    }

    /** An order as the app reads it: picture names as URLs. */
    private static JsonObject view(Req q, JsonObject o) {
        JsonObject out = o.deepCopy();
        JsonArray goods = new JsonArray();
        for (JsonObject g : list(o, "goodsList")) {
            JsonObject c = g.deepCopy();
            c.addProperty("goodsSmallPath", q.url(str(g, "goodsSmallPath")));
            c.addProperty("orderPicPath", q.url(str(g, "orderPicPath")));
            goods.add(c);
        }
        out.add("goodsList", goods);
        return out;
    }
}
