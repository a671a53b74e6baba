package com.netease.ntunisdk.pharos;

/**
 * Pharos SDK 资源文件R类
 * 
 * 包含SDK使用的字符串资源
 */
public final class R {

    /**
     * 字符串资源
     */
    public static final class string {
        /**
         * Pharos SDK 名称
         */
        public static int unisdk_pharos_name = 0x7f100294;

        private string() {}
    }

    private R() {}
}
