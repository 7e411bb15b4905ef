package com.galdelor;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 0x7f0800f1;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 0x7f0800f2;
    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 0x7f0800f3;
    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 0x7f0800f4;
    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 0x7f0800f5;
    public static int rn_edit_text_material = 0x7f080107;
    public static int src_assets_images_brasao = 0x7f080109;
    public static int src_assets_images_detran = 0x7f08010a;
    public static int src_assets_images_gm_formosa = 0x7f08010b;
    public static int src_assets_images_guincho = 0x7f08010c;
    public static int src_assets_images_guinchoicon = 0x7f08010d;
    public static int src_assets_images_layout = 0x7f08010e;
    public static int src_assets_images_layout_color = 0x7f08010f;
    public static int src_assets_images_policia_militar = 0x7f080110;
    public static int src_assets_images_prefeitura = 0x7f080111;
    public static int src_assets_images_smt = 0x7f080112;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 0x7f0a0046;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0e0000;
    public static int ic_launcher_round = 0x7f0e0001;
  }

  public static final class raw {
    private raw() {}

    public static int keep = 0x7f100001;
    public static int node_modules_reactnativevectoricons_ionicons_fonts_ionicons = 0x7f100002;
    public static int notificacao = 0x7f100003;
    public static int siren_alarm = 0x7f100004;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f11001d;
    public static int gcm_defaultSenderId = 0x7f110076;
    public static int google_api_key = 0x7f11007a;
    public static int google_app_id = 0x7f11007b;
    public static int google_crash_reporting_api_key = 0x7f11007c;
    public static int google_storage_bucket = 0x7f11007d;
    public static int project_id = 0x7f1100f9;
    public static int react_native_dev_server_ip = 0x7f1100fb;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f12000d;
  }
}
