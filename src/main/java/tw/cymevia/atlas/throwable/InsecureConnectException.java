package tw.cymevia.atlas.throwable;

/**
 * 強制網路連線必須是有安全的連線
 */
public class InsecureConnectException extends Exception {

}
