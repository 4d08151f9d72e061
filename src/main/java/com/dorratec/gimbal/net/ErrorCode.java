/*
 * Collects integer result codes as public static final constants, with no behavior of their own.
 * The ranges are loose: 0 is success and 1 an unknown error, 200–218 cover account registration
 * and login, 304 is a database query failure and 602–603 concern verification codes. Five-digit
 * 10xxx codes cover permissions, parameters, tokens, posts, follows, nicknames and orders.
 * Six-digit 1000xx codes cover email codes, versions, user creation, third-party accounts,
 * sessions and a storage-token error. Source order does not follow numeric order, so finding a
 * value means reading the whole class.
 */
package com.dorratec.gimbal.net;

/**
 * Every value in the class is distinct, so they can all be case labels in one switch. A new code
 * must avoid the existing ones: for example 10010 is ILLEGAL_PARAMS while 100010 is
 * ALIYUN_OSS_TOKEN_ERROR_NEW, which differ only by one digit.
 */
public class ErrorCode {


    /**
     * 用户注册登录相关
     */
    public static final int USER_NULL_ACC = 200;// 用户账号为空
    public static final int USER_NULL_PWD = 201;// 用户密码为空
    public static final int USER_REG_REPEAT = 202;// 用户账号重复注册
    /**
     * Login failures start at 210, leaving 203–209 undefined between the registration codes and
     * these.
     */
    public static final int USER_LOGIN_ERR_ACCPSW = 210;// 用户登录密码错误
    public static final int USER_NOT_EXISTS = 211;// 用户账号不存在
    /**
     * The invalid-account and invalid-password codes, 217 and 218, follow 211 with 212–216 left
     * undefined.
     */
    public static final int USER_INVALIDE_ACC = 217;// 用户账号不合法
    public static final int USER_INVALIDE_PWD = 218;// 用户密码不合法


    /**
     * Sits beside SUCCESS at 0 as the only other single-digit code, a catch-all outside every
     * specific range above.
     */
    public static final int UNKNOW_ERROR = 1;

    /**
     * 处理成功
     */
    public static final int SUCCESS = 0;
    /**
     * 无权限
     */
    public static final int NO_PERMISSION = 10002;
    /**
     * 版本错误
     */
    public static final int INVALIDATE_VERSION = 10003;
    /**
     * 无效参数
     */
    public static final int INVALIDATE_PARAMS = 10004;
    /**
     * leancloud请求数据失败
     */
    public static final int LEANCLOUD_REQ_FAILED = 10007;
    /**
     * 记录已存在
     */
    public static final int RECORD_EXISTED = 10008;
    /**
     * 记录不存在
     */
    public static final int RECORD_NOT_EXIST = 10009;
    /**
     * 参数非法
     */
    public static final int ILLEGAL_PARAMS = 10010;
    /**
     * 获取阿里云token失败
     */
    public static final int ALIYUN_OSS_TOKEN_ERROR = 10011;
    /**
     * 获取阿里云token失败,系统错误
     */
    public static final int ALIYUN_OSS_TOKEN_ERROR_NEW = 100010;

    /**
     * 用户SESSION失效
     */
    public static final int USER_SESSION_INVALID = 100009;

    /**
     * 数据库查询失败code
     */
    public static final int DB_QUERY_FAILED = 304;

    /**
     * 邮箱验证码错误
     */
    public static final int EMAILCODE_INVALID = 100001;
    /**
     * 版本已存在
     */
    public static final int VERSION_EXIST = 100002;
    /**
     * 注册用户
     */
    public static final int FAIL_TO_CREATE_USER_ID = 100003;
    /**
     * 不支持的第三方账号
     */
    public static final int UNSUPPORT_THIRD_PARTY_ACCOUNT = 100004;
    /**
     * 第三方账号认证失败
     */
    public static final int THIRD_PARTY_ACCOUNT_AUTH_ERROR = 100005;
    /**
     * 第三方账号没有绑定关系
     */
    public static final int THIRD_PARTY_ACCOUNT_NOT_BIND = 100006;
    /**
     * 第三方账号认证过期，需要用户重新登录刷新access token
     */
    public static final int THIRD_PARTY_ACCOUNT_AUTH_EXPIRED = 100007;
    /**
     * 第三方账户已经绑定其他普通账号
     */
    public static final int THIRD_PARTY_ACCOUNT_ALREADY_BIND = 100008;
    /**
     * 发送验证码失败
     */
    public static final int FAIL_SEND_VCODE = 602;

    /**
     * VCODE无效
     */
    public static final int VCODE_WRONG = 603;

    /**
     * 用户未登录
     */
    public static final int USER_LOGIN_REQUIRED = 10125;

    /**
     * 错误的密码格式
     */
    public static final int USER_WRONG_FORMAT_PWD = 10124;

    /**
     * 国外用户未注册的时候请求登陆
     */
    public static final int FOREIGN_LOGIN_FAILED = 10126;

    /**
     * token 无效
     */
    public static final int INVALIDATE_TOKEN = 10140;

    /**
     * token 不存在
     */
    public static final int TOKEN_NOT_EXIST = 10142;

    /**
     * token 过期
     */
    public static final int TOKEN_EXPIRED = 10143;

    /**
     * 文章已点赞
     */
    public static final int POST_LIKE_EXISTED = 10300;

    /**
     * 文章未点赞
     */
    public static final int POST_LIKE_NOT_EXISTED = 10301;

    /**
     * 文章已收藏
     */
    public static final int POST_FAV_EXISTED = 10302;

    /**
     * 文章未收藏
     */
    public static final int POST_FAV_NOT_EXISTED = 10303;

    /**
     * 文章不存在或Id错误
     */
    public static final int POST_NOT_EXIST = 10304;

    /**
     * 文章重复提交
     */
    public static final int POST_REPEAT_SUBMITED = 10305;
    /**
     * 文章标签不属于文章所在分类
     */
    public static final int POST_TAG_INVALID = 10306;

    /**
     * 已关注该用户
     */
    public static final int USER_FOLLOW_EXISTED = 10165;

    /**
     * 未关注该用户
     */
    public static final int USER_FOLLOW_NOT_EXIST = 10166;

    /**
     * 用户昵称重复
     */
    public static final int USER_NICKNAME_EXISTED = 10180;

    /**
     * 非法字符
     */
    public static final int USER_NICKNAME_ILLEGAL_KW = 10181;

    /**
     * 订单无商品
     */

    public static final int ORDER_NO_GOODS = 10200;

    /**
     * 重复提交订单
     */
    public static final int ORDER_SUBMITED = 10201;

    /**
     * 商品无库存
     */
    public static final int GOODS_NO_STOCK = 10202;

    /**
     * 订单过期
     */
    public static final int GOODS_ORDER_EXPIRED = 10203;


}
