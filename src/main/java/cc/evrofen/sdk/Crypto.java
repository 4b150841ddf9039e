package cc.evrofen.sdk;

/**
 * 加密: 算法在产品的原生库 lansadex_sdk2 中 (不在本项目内), 这里只是它的 Java 声明
 */
public class Crypto {
    public static native String encrypt(String data);
}
