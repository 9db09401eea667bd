/*
 * Declares the server's endpoints as a Retrofit interface. NetSetup turns it into a working
 * client: the jsoniter converter decodes replies and the RxJava 2 call adapter supplies the Single
 * results. Form posts send their Field values URL-encoded, GET calls put their Query values in the
 * URL, and multipart calls send parts. Most endpoints answer in the ApiResponse envelope, but sync
 * returns a raw Call, and getServiceAds, fetchMessageList and fetchStartText use their own body
 * types.
 */
package com.lormevio.accounting.net;

import io.reactivex.Single;

import com.lormevio.accounting.ad.template.AdTemplate;
import com.lormevio.accounting.net.data.AboutUsData;
import com.lormevio.accounting.net.data.CrownTreeData;
import com.lormevio.accounting.net.data.HomeData;
import com.lormevio.accounting.net.data.LoginData;
import com.lormevio.accounting.net.data.MessageList;
import com.lormevio.accounting.net.data.MessageListResponse;
import com.lormevio.accounting.net.data.PatchInfo;
import com.lormevio.accounting.net.data.SkinListData;
import com.lormevio.accounting.net.data.StartTextData;
import com.lormevio.accounting.net.data.UserIconData;

import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

/**
 * The app's server, as JZApp.getJzNetApi() hands it out (NetSetup builds it). Paths are relative
 * to AppConfig.getDomain().
 */
public interface JzNetApi {

    /**
     * Uploads the zipped sync file; the answer is the zip of what the client lacks, or a JSON
     * error.
     */
    @Multipart
    @POST("sync/upload")
    Call<ResponseBody> sync(@Query("cuserid") String userId, @Query("device") String device,
                            @Query("time") long time, @Query("appid") String appId,
                            @Query("syncversion") long syncVersion, @Query("md5") String md5,
                            @Query("sign") String sign, @Part MultipartBody.Part file);

    /**
     * Needs both the user id and the passport. The Object result carries no data, so only the code
     * and the message tell the outcome.
     */
    @FormUrlEncoded
    @POST("user/deleteAllData")
    Single<ApiResponse<Object>> deleteAllData(@Field("cuserid") String userId, @Field("passport") String passport);

    /**
     * Sends the installed version code, the package name, the version name and the channel. The
     * PatchInfo result depends on these values.
     */
    @GET("patch/check")
    Single<ApiResponse<PatchInfo>> checkPatch(@Query("versioncode") int versionCode, @Query("package") String packageName,
                                          @Query("versionname") String versionName, @Query("channel") String channel);

    /**
     * Posts mobileno, pwd and type as form fields. Only the envelope's code and desc carry the
     * outcome.
     */
    @FormUrlEncoded
    @POST("user/checkSmsCode")
    Single<ApiResponse<Object>> checkSmsCode(@Field("mobileno") String mobileNo, @Field("pwd") String password,
                                         @Field("type") String type);

    /**
     * login later takes a code sent by this call, paired with the same number.
     */
    @FormUrlEncoded
    @POST("user/sendSmsCode")
    Single<ApiResponse<Object>> sendSmsCode(@Field("mobileno") String mobileNo);

    /**
     * Sends cuserid, mobileno and code as form fields. The envelope carries no data.
     */
    @FormUrlEncoded
    @POST("user/bindPhone")
    Single<ApiResponse<Object>> bindPhone(@Field("cuserid") String userId, @Field("mobileno") String mobileNo,
                                      @Field("code") String code);

    @GET("app/aboutUs")
    Single<ApiResponse<AboutUsData>> fetchAboutUs(@Query("appid") String appId, @Query("accesstoken") String accessToken);

    /**
     * Takes no parameters, so every client gets the same home content.
     */
    @GET("home/data")
    Single<ApiResponse<HomeData>> fetchHomeData();

    /** The newest messages of an app. */
    @GET("message/head")
    Single<ApiResponse<MessageList>> fetchMessages(@Query("app") String app);

    /** One page of the message list, page 1 first. */
    @GET("message/list")
    Single<MessageListResponse> fetchMessageList(@Query("lastaid") String lastAid, @Query("page") int page);

    /**
     * Returns the ad templates for one position inside the envelope, decoded as a list.
     */
    @GET("ad/list")
    Single<ApiResponse<List<AdTemplate>>> getAdList(@Query("position") String position, @Query("key") String key);

    /** The raw service ads, {"code", "desc", "results": [{"pname", "positions"}]}. */
    @GET("ad/service")
    Single<ResponseBody> getServiceAds(@Query("type") String type, @Query("key") String key);

    /**
     * type is sent as an int query value, and the result lists the user's crowns.
     */
    @GET("crown/tree")
    Single<ApiResponse<CrownTreeData>> queryCrownTree(@Query("cuserid") String userId, @Query("type") int type);

    @FormUrlEncoded
    @POST("share/report")
    Single<ApiResponse<Object>> reportShare(@Field("cuserid") String userId, @Field("type") int type);

    /**
     * The parameter order is realname, signature, then cuserid, unlike most calls here, which
     * start with the user id. All three are Strings, so swapped arguments still compile and send
     * the wrong fields.
     */
    @FormUrlEncoded
    @POST("user/signature")
    Single<ApiResponse<Object>> uploadSignature(@Field("realname") String realName, @Field("signature") String signature,
                                            @Field("cuserid") String userId);

    /** The parts are "icon" (the image) and "cuserid". */
    @Multipart
    @POST("user/icon")
    Single<ApiResponse<UserIconData>> uploadIcon(@Part MultipartBody.Part icon, @Part MultipartBody.Part userId);

    @GET("skin/list")
    Single<ApiResponse<SkinListData>> fetchSkinList();

    /**
     * The body decodes straight into StartTextData, without the envelope, so there is no isSuccess
     * to check.
     */
    @GET("start/text")
    Single<StartTextData> fetchStartText();

    /** Signs in with a phone and the SMS code sent to it; a wrong code is refused. */
    @FormUrlEncoded
    @POST("user/login")
    Single<ApiResponse<LoginData>> login(@Field("mobileno") String mobileNo, @Field("code") String code);

    /**
     * contact can be an empty string, because SuggestActivity sends it without checking.
     */
    @FormUrlEncoded
    @POST("user/suggest")
    Single<ApiResponse<Object>> sendSuggestion(@Field("cuserid") String userId, @Field("content") String content,
                                           @Field("contact") String contact);

    /** Registers the user's new share book; the result is the code others join it with. */
    @FormUrlEncoded
    @POST("sharebook/create")
    Single<ApiResponse<String>> createShareBook(@Field("cuserid") String userId, @Field("cbooksid") String booksId);

    /** Makes the user a member of the share book of the code; the result is the book's id. */
    @FormUrlEncoded
    @POST("sharebook/join")
    Single<ApiResponse<String>> joinShareBook(@Field("cuserid") String userId, @Field("code") String code);

    /**
     * Removes the membership on the server only. ShareBooksMbListActivity saves the local state
     * after a success.
     */
    @FormUrlEncoded
    @POST("sharebook/quit")
    Single<ApiResponse<Object>> quitShareBook(@Field("cuserid") String userId, @Field("cbooksid") String booksId);
}
