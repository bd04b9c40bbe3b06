// Stands in for the old WeChat SDK's ConstantsAPI (com.tencent.mm.sdk, libammsdk, not served by any registry).
package com.tencent.mm.sdk.constants;

public final class ConstantsAPI {
    public static final int COMMAND_UNKNOWN = 0;
    public static final int COMMAND_SENDAUTH = 1;
    public static final int COMMAND_PAY_BY_WX = 5;

    private ConstantsAPI() {
    }
}
