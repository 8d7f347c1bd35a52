/*
 * Carries the fields of one payment order: type, prepay data, amount, sign, IDs, channel and
 * callback address. Every field is set and read through plain accessors with no validation. Only
 * attach and body start as empty strings; every other reference field stays null until its setter
 * runs.
 */
package com.lordalia.ysdk.model;

public class PayInfos {
    private int payType;//支付方式
    private String prepayInfo;//预支付信息
    private String cpName;
    private String detail;//订单详情
    private String appChannel;//渠道号
    private String notifyUrl;//支付结果回调地址
    private String sign;//签名
    private String corpId;//公司id
    private String appId;//应用id
    /**
     * Starts as "" rather than null, so getAttach returns an empty string when no value has been
     * set.
     */
    private String attach = "";//附加数据
    /**
     * Held as a double with no range or rounding check, so any value passed to setTotalFee is kept
     * exactly as given.
     */
    private double totalFee;//总金额
    /**
     * Starts as "" rather than null, like attach.
     */
    private String body = "";//内容

    private String orderId;//订单号
    private String tvOrPhone;
    private String goodsId;

    public int getPayType() {
        return payType;
    }

    public void setPayType(int payType) {
        this.payType = payType;
    }

    /**
     * Reads the prepayInfo field; the accessor pair spells it PrePayInfo.
     */
    public String getPrePayInfo() {
        return prepayInfo;
    }

    public void setPrePayInfo(String info) {
        this.prepayInfo = info;
    }

    public String getCpName() {
        return cpName;
    }

    public void setCpName(String cpName) {
        this.cpName = cpName;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getAppChannel() {
        return appChannel;
    }

    public void setAppChannel(String appChannel) {
        this.appChannel = appChannel;
    }

    public String getNotifyUrl() {
        return notifyUrl;
    }

    public void setNotifyUrl(String notifyUrl) {
        this.notifyUrl = notifyUrl;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getCorpId() {
        return corpId;
    }

    /**
     * Writes the corpId field even though the parameter is named cpId.
     */
    public void setCorpId(String cpId) {
        corpId = cpId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAttach() {
        return attach;
    }

    /**
     * Stores the given value as attach; the parameter name cpUserInfo is the only hint of its
     * content.
     */
    public void setAttach(String cpUserInfo) {
        this.attach = cpUserInfo;
    }

    public double getTotalFee() {
        return totalFee;
    }

    public void setTotalFee(double amount) {
        this.totalFee = amount;
    }

    public String getBody() {
        return body;
    }

    /**
     * Stores the given value as body, replacing the empty-string default.
     */
    public void setBody(String productName) {
        this.body = productName;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getTvOrPhone() {
        return tvOrPhone;
    }

    public void setTvOrPhone(String tvOrPhone) {
        this.tvOrPhone = tvOrPhone;
    }

    public String getGoodsId() {
        return goodsId;
    }

    public void setGoodsId(String goodsId) {
        this.goodsId = goodsId;
    }


}
