package uni.dcloud.io.uniplugin_udp;

/**
 * 属性的编号常量引用类
 */
public final class R {

    private R() {}

    /**
     * 字符串属性编号常量引用类
     */
    public static final class string {

        private string() {};

        public static int app_name = 0x7f0e001d;
    }
}
