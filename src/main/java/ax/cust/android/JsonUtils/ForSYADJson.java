package ax.cust.android.JsonUtils;

//首页固定广告位, 与轮播广告同样的跳转参数
public class ForSYADJson extends ForAdIntentJson {
}
