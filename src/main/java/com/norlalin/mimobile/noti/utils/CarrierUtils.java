/*
 * Maps a phone number to one of four carrier labels by its leading characters. After trimming and
 * removing an optional "+" and then "86", the number must be exactly 11 characters long. Its first
 * three characters, or for some ranges its first four, are compared against fixed lists. A null,
 * short or unmatched number yields the unknown label.
 */
package com.norlalin.mimobile.noti.utils;

public class CarrierUtils {
    //运营商名称
    public static String mobileLabel = "移动";
    public static String unicomLabel = "联通";
    public static String telecomLabel = "电信";
    public static String unknownLabel = "未知";

    /**
     * 通过手机号获取运营商信息
     */
    public static String getCarrier(String number) {
        if (number == null)
            return unknownLabel;

        number = number.trim();
        // The length test runs before the prefixes are removed: "+8613812345678" (14 characters)
        // passes here and becomes 11 characters after stripping.
        if (number == null || number.length() < 11){
            return unknownLabel;
        }
        if (number.startsWith("+")) {
            number = number.substring(1);
        }
        if (number.startsWith("86")) {
            number = number.substring(2);
        }
        if (number.length() != 11){
            System.out.println("not = 11");
            return unknownLabel;
        }
        String number3 = number.substring(0, 3);
        String number4 = number.substring(0, 4);

        if (number3.equals("134") || number3.equals("135") || number3.equals("136")
                || number3.equals("137") || number3.equals("138")
                || number3.equals("139") || number3.equals("147")
                || number3.equals("150") || number3.equals("151")
                || number3.equals("152") || number3.equals("157")
                || number3.equals("158") || number3.equals("159")
                || number3.equals("182") || number3.equals("183")
                || number3.equals("184") || number3.equals("178")
                || number3.equals("187") || number3.equals("188")
                || number3.equals("198") || number3.equals("165")) {
            return mobileLabel;
        }else if (     number4.equals("1705") || number4.equals("1703") || number4.equals("1706")) {
            return mobileLabel;// 中国移动虚拟运营商
        } else if (number3.equals("130") || number3.equals("131")
                || number3.equals("132") || number3.equals("145")
                || number3.equals("171") || number3.equals("155")
                || number3.equals("156") || number3.equals("175")
                || number3.equals("176") || number3.equals("185")
                || number3.equals("186") || number3.equals("166")) {
            return unicomLabel;
        }else if (number4.equals("1709") || number4.equals("1707") || number4.equals("1708") || number4.equals("1704")) {
            return unicomLabel; //打上虚拟运营商标签
        } else if (number3.equals("133") || number3.equals("149")
                || number3.equals("153") || number3.equals("173")
                || number3.equals("181") || number3.equals("177")
                || number3.equals("180") || number3.equals("189")
                || number3.equals("199")) {
            return telecomLabel;
        } else if (number4.equals("1700") || number4.equals("1701") || number4.equals("1702")) {
            return telecomLabel;//打上虚拟运营商标签
        } else {
            return unknownLabel;
        }
    }
}
