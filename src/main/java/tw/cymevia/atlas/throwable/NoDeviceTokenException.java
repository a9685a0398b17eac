package tw.cymevia.atlas.throwable;

/**
 * 收不到 device token
 */
public class NoDeviceTokenException extends Exception {

}
