package com.garvobex.onesdk.ui.without.tianti;

@SuppressWarnings("all")
public final class R {
  private R() {
  }

  public static final class color {
    public static final int bt_permission_item_bg = 2131099707;

    public static final int bt_permission_item_title = 2131099709;

    public static final int bt_permission_item_content = 2131099708;

    public static final int bt_one_key_login_btn_bg = 2131099706;

    public static final int bt_base_button_bg = 2131099690;

    public static final int bt_base_button_side_line = 2131099691;

    public static final int bt_base_button_text = 2131099692;

    public static final int bt_base_dialog_bg = 2131099693;

    public static final int bt_base_edittext_side_line = 2131099694;

    public static final int bt_base_one_key_login_text = 2131099695;

    public static final int bt_login_verification_code_bg = 2131099705;

    private color() {
    }
  }

  public static final class drawable {
    /**
     * 用户协议选择器
     */
    public static final int bt_revision_protocol_selector = 2131230869;

    public static final int bt_one_key_login_page_white_portrait_bg = 2131230833;

    public static final int bt_one_key_login_page_white_landscape_bg = 2131230832;

    public static final int bt_revision_sms_login = 2131230874;

    public static final int bt_revision_entry_account_password = 2131230858;

    public static final int bt_revision_entry_phone = 2131230860;

    public static final int bt_revision_entry_qq = 2131230861;

    public static final int bt_revision_entry_weixin = 2131230864;

    public static final int bt_revision_entry_weibo = 2131230863;

    public static final int bt_revision_entry_taptap = 2131230862;

    public static final int bt_revision_entry_hykb = 2131230859;

    public static final int bt_revision_welcome_account_pwd = 2131230886;

    public static final int bt_revision_welcome_phone = 2131230888;

    public static final int bt_revision_welcome_qq = 2131230889;

    public static final int bt_revision_welcome_weixin = 2131230892;

    public static final int bt_revision_welcome_weibo = 2131230891;

    public static final int bt_revision_welcome_taptap = 2131230890;

    public static final int bt_revision_welcome_hykb = 2131230887;

    public static final int bt_revision_top_logo = 2131230877;

    public static final int bt_revision_back = 2131230856;

    public static final int bt_revision_protocol_unselect = 2131230870;

    public static final int bt_revision_protocol_selected = 2131230868;

    public static final int bt_revision_forget_pwd = 2131230865;

    public static final int bt_permission_calendar_default = 2131230840;

    public static final int bt_permission_camera_default = 2131230842;

    public static final int bt_permission_contacts_default = 2131230843;

    public static final int bt_permission_device_default = 2131230844;

    public static final int bt_permission_file_default = 2131230845;

    public static final int bt_permission_location_default = 2131230846;

    public static final int bt_permission_network_default = 2131230847;

    public static final int bt_permission_photo_default = 2131230848;

    public static final int bt_permission_record_default = 2131230849;

    public static final int bt_permission_sms_default = 2131230853;

    /**
     * 密码隐藏
     */
    public static final int bt_revision_pwd_hide = 2131230871;

    /**
     * 密码可见
     */
    public static final int bt_revision_pwd_show = 2131230872;

    private drawable() {
    }
  }

  public static final class string {
    public static final int bt_account_cancelling_tips = 2131755059;

    public static final int bt_revision_hint_edit_account = 2131755203;

    public static final int bt_revision_login_third_entry_account_password = 2131755216;

    public static final int bt_policy_protocol = 2131755179;

    public static final int bt_policy_privacy = 2131755173;

    public static final int bt_policy_children_protect = 2131755168;

    public static final int bt_policy_channel = 2131755166;

    public static final int bt_revision_web_bar_title = 2131755241;

    private string() {
    }
  }

  public static final class dimen {
    public static final int bt_permission_recycle_item_radius = 2131165288;

    public static final int bt_one_key_login_btn_bg_radius = 2131165276;

    /**
     * base 按钮圆角
     */
    public static final int bt_base_button_radius = 2131165262;

    public static final int bt_base_dialog_radius = 2131165263;

    public static final int bt_base_edittext_radius = 2131165264;

    private dimen() {
    }
  }

  public static final class integer {
    public static final int bt_one_key_login_page_radius = 2131361795;

    public static final int bt_one_key_login_btn_text = 2131361794;

    private integer() {
    }
  }
}
