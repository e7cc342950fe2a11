package com.garvobex.onesdk.domain.juyu;

@SuppressWarnings("all")
public final class R {
  private R() {
  }

  public static final class array {
    public static final int releaseHostMap = 2130903084;

    public static final int releaseHostMap_appcode = 2130903085;

    public static final int releaseHostMap_appcode_backup = 2130903086;

    public static final int releaseHostMap_backup = 2130903087;

    public static final int debugHostMap = 2130903047;

    public static final int debugHostMap_appcode = 2130903048;

    public static final int debugHostMap_appcode_backup = 2130903049;

    public static final int debugHostMap_backup = 2130903050;

    public static final int zcTestMap = 2130903118;

    private array() {
    }
  }

  public static final class string {
    /**
     * 拨测请求地址
     */
    public static final int bt_netkit_server_url = 2131755110;

    /**
     * AI客服地址
     */
    public static final int bt_ai_customer_web_url_debug = 2131755068;

    public static final int bt_ai_customer_web_url_release = 2131755069;

    /**
     * 客服地址
     */
    public static final int v2_customer_url_test = 2131755553;

    public static final int v2_customer_url_release = 2131755552;

    /**
     * 灰度差量包地址
     */
    public static final int canary_debug = 2131755261;

    public static final int canary_release = 2131755262;

    /**
     * 第三方支付 server url
     */
    public static final int yd_h5_pay_server_url_test = 2131755555;

    public static final int yd_h5_pay_server_url_release = 2131755554;

    /**
     * revision 账号地址
     */
    public static final int revision_account_debug = 2131755353;

    public static final int revision_account_release = 2131755354;

    /**
     * privacy policy
     * <p>
     * user protocol
     */
    public static final int bt_policy_privacy_url = 2131755175;

    public static final int bt_policy_privacy_url_debug = 2131755176;

    public static final int bt_policy_privacy_url_platform = 2131755177;

    public static final int bt_policy_privacy_url_platform_debug = 2131755178;

    public static final int bt_policy_protocol_url = 2131755181;

    public static final int bt_policy_protocol_url_debug = 2131755182;

    public static final int bt_policy_protocol_url_platform = 2131755183;

    public static final int bt_policy_protocol_url_platform_debug = 2131755184;

    /**
     * logan server
     */
    public static final int bt_logan_server_url_test = 2131755097;

    public static final int bt_logan_server_url_release = 2131755096;

    /**
     * track
     */
    public static final int bt_track_old_url_debug = 2131755248;

    public static final int bt_track_old_url_release = 2131755249;

    public static final int bt_track_url_debug = 2131755250;

    public static final int bt_track_url_release = 2131755251;

    /**
     * web 会员中心和修改密码页
     */
    public static final int bt_revision_web_url_user_center = 2131755243;

    public static final int bt_revision_web_url_forget_pwd = 2131755242;

    private string() {
    }
  }
}
