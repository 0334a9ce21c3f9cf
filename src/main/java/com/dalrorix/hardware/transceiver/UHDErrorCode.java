package com.dalrorix.hardware.transceiver;

/**
 * Numeric values must match the native UHD error codes; the groups leave gaps, so not every int in
 * 0–100 has a constant.
 */
public enum UHDErrorCode {
    UHD_ERROR_NONE(0),             //!< A-OK
    UHD_ERROR_INVALID_DEVICE(1),   //!< Tried to access device with empty device object

    UHD_ERROR_INDEX(10),           //!< Index error (i.e. out of bounds)
    UHD_ERROR_KEY(11),             //!< Key error (i.e. invalid key)

    UHD_ERROR_NOT_IMPLEMENTED(20), //!< Something is not implemented
    UHD_ERROR_USB(21),             //!< usb error

    UHD_ERROR_IO(30),              //!< Socket, file, or pipe IO error
    UHD_ERROR_OS(31),              //!< Unknown OS error

    UHD_ERROR_ASSERTION(40),       //!< UHD assert error
    UHD_ERROR_LOOKUP(41),          //!< UHD lookup error
    UHD_ERROR_TYPE(42),            //!< UHD type error
    UHD_ERROR_VALUE(43),           //!< UHD value error
    UHD_ERROR_RUNTIME(44),         //!< UHD runtime error
    UHD_ERROR_ENVIRONMENT(45),     //!< UHD environment error
    UHD_ERROR_SYSTEM(46),          //!< UHD system error
    UHD_ERROR_EXCEPT(47),          //!< UHD std::except error

    UHD_ERROR_BOOSTEXCEPT(60),     //!< Boost exception error
    UHD_ERROR_STDEXCEPT(70),       //!< Unknown non-UHD exception

    UHD_ERROR_UNKNOWN(100);        //!< Unknown error

    private final int code;

    UHDErrorCode(int code) {
        this.code = code;
    }

    /**
     * Linear scan over all constants. Any code not listed, such as 50, throws a RuntimeException
     * instead of returning UHD_ERROR_UNKNOWN.
     */
    public static UHDErrorCode fromInt(int code) {
        for (UHDErrorCode c : values()) {
            if (code == c.code) {
                return c;
            }
        }
        throw new RuntimeException("Unknown error code " + code);
    }
}
