/*
 * Declares the HTTP calls that TBWAClient turns into a Retrofit proxy; each method returns an
 * unexecuted Call that callers enqueue, with callbacks on the main thread. Most are form-encoded
 * POSTs to one PHP entry point whose route query picks the action, usually with api_key and
 * user_id as the leading fields. Methods with a @Url parameter send to the address the caller
 * passes instead, and the multipart ones send a body the caller builds. Gson parses each reply
 * into the wrapper named in the return type, so a field missing from the reply is left null or
 * default rather than failing.
 */
package com.example.duynguyen.mycpm.ui.retrofit

import com.example.duynguyen.mycpm.ui.retrofit.models.AbsentResponse
import com.example.duynguyen.mycpm.ui.retrofit.models.AppList
import com.example.duynguyen.mycpm.ui.retrofit.models.Approval
import com.example.duynguyen.mycpm.ui.retrofit.models.Background
import com.example.duynguyen.mycpm.ui.retrofit.models.BaseResponse
import com.example.duynguyen.mycpm.ui.retrofit.models.Booking
import com.example.duynguyen.mycpm.ui.retrofit.models.Device
import com.example.duynguyen.mycpm.ui.retrofit.models.DeviceNote
import com.example.duynguyen.mycpm.ui.retrofit.models.ImageType
import com.example.duynguyen.mycpm.ui.retrofit.models.ListAbsent
import com.example.duynguyen.mycpm.ui.retrofit.models.Notification
import com.example.duynguyen.mycpm.ui.retrofit.models.OverTimeList
import com.example.duynguyen.mycpm.ui.retrofit.models.Plan
import com.example.duynguyen.mycpm.ui.retrofit.models.PlanBackup
import com.example.duynguyen.mycpm.ui.retrofit.models.ScanDetail
import com.example.duynguyen.mycpm.ui.retrofit.models.SelectUser
import com.example.duynguyen.mycpm.ui.retrofit.models.SendMail
import com.example.duynguyen.mycpm.ui.retrofit.models.TBWAResponse
import com.example.duynguyen.mycpm.ui.retrofit.models.TBWAResponseAbsent
import com.example.duynguyen.mycpm.ui.retrofit.models.TBWAResponseOT
import com.example.duynguyen.mycpm.ui.retrofit.models.TBWAResponseTime
import com.example.duynguyen.mycpm.ui.retrofit.models.Task
import com.example.duynguyen.mycpm.ui.retrofit.models.TaskResponse
import com.example.duynguyen.mycpm.ui.retrofit.models.User
import com.example.duynguyen.mycpm.ui.retrofit.models.UserImg
import com.example.duynguyen.mycpm.ui.retrofit.models.WorkDay
import okhttp3.MultipartBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Url

interface TBWAService {

    // Overtime approval

    @FormUrlEncoded
    @POST("mycpm/index.php?route=api/sendEmailRequest")
    fun sendEmailRequest(@Field("api_key") apikey: String, @Field("ot_id") ot_id: String,
                         @Field("message") message: String, @Field("type") type: String): Call<SendMail>

    @FormUrlEncoded
    @POST("mycpm/index.php?route=api/sendEmailTempRequest")
    fun sendEmailTempRequest(@Field("ot_email_id") ot_email_id: String?): Call<BaseResponse>

    /**
     * approve_ot and reject_ot take the same two fields and differ only in route, so a caller can
     * switch between them with no other change.
     */
    @FormUrlEncoded
    @POST("mycpm/index.php?route=api/approve_ot")
    fun approve_ot(@Field("api_key") apikey: String, @Field("ot_id") ot_id: String): Call<TBWAResponse<String>>

    /**
     * Same fields and result type as approve_ot; only the route differs.
     */
    @FormUrlEncoded
    @POST("mycpm/index.php?route=api/reject_ot")
    fun reject_ot(@Field("api_key") apikey: String, @Field("ot_id") ot_id: String): Call<TBWAResponse<String>>

    /**
     * Approval declares ot_id non-null, but Gson sets fields by reflection, so a row without ot_id
     * still arrives holding null there.
     */
    @FormUrlEncoded
    @POST("mycpm/index.php?route=api/list_approve")
    fun list_approve(@Field("api_key") apikey: String, @Field("user_id") user_id: String): Call<TBWAResponse<ArrayList<Approval>>>

    // Own overtime

    @FormUrlEncoded
    @POST("mycpm/index.php?route=api/list_overtime")
    fun list_overtime(@Field("api_key") apikey: String, @Field("user_id") user_id: String): Call<TBWAResponse<ArrayList<OverTimeList>>>

    /**
     * All five fields are non-null Strings, so an empty note or project is sent as an empty field
     * rather than left out.
     */
    @FormUrlEncoded
    @POST("mycpm/index.php?route=api/usercheckinOT")
    fun usercheckinOT(@Field("api_key") apikey: String, @Field("user_id") user_id: String, @Field("note") note: String,
                      @Field("project") project: String, @Field("email") email: String): Call<TBWAResponse<String>>

    /**
     * Takes only the user, unlike usercheckout, which also sends position, note and time.
     */
    @FormUrlEncoded
    @POST("mycpm/index.php?route=api/usercheckoutOT")
    fun usercheckoutOT(@Field("api_key") apikey: String, @Field("user_id") user_id: String): Call<TBWAResponse<String>>

    // Backup projects: the full URL of the project's own backend is passed

    @FormUrlEncoded
    @POST
    fun checkinbackup(@Field("api_key") apikey: String, @Field("user_id") user_id: String, @Field("imei") imei: String,
                      @Field("plan_id") plan_id: String, @Field("store_code") store_code: String,
                      @Field("latitude") latitude: String, @Field("longitude") longitude: String,
                      @Field("version") version: String, @Url url: String): Call<TBWAResponse<String>>

    /**
     * Like checkinbackup it posts to the caller's url: a relative url is resolved against the base
     * URL, an absolute one replaces it.
     */
    @FormUrlEncoded
    @POST
    fun getplan(@Field("api_key") apikey: String, @Field("user_id") user_id: String,
                @Field("version") version: String, @Url url: String): Call<TBWAResponse<ArrayList<PlanBackup>>>

    /**
     * Has no fields, so it is not form-encoded and posts an empty body; only url decides what is
     * listed.
     */
    @POST
    fun get_image_type(@Url url: String): Call<TBWAResponse<ArrayList<ImageType>>>

    // Account

    @FormUrlEncoded
    @POST("mycpm/index.php?route=api/changepassword")
    fun changepassword(@Field("api_key") apikey: String, @Field("user_id") user_id: String,
                       @Field("old_password") old_password: String, @Field("new_password") new_password: String): Call<TBWAResponse<User>>

    /**
     * Multipart with no separate api_key parameter, so any such part must already be in the
     * MultipartBody the caller builds.
     */
    @POST("mycpm/index.php?route=api/userregister")
    fun userregister(@Body body: MultipartBody): Call<TBWAResponse<User>>

    /**
     * Sends only the email with the key and parses the reply as TBWAResponse<User>, as login does.
     */
    @FormUrlEncoded
    @POST("mycpm/index.php?route=api/forgotpassword")
    fun forgotpassword(@Field("api_key") apikey: String, @Field("email") email: String): Call<TBWAResponse<User>>

    /**
     * fcm_token is non-null here, so a caller holding a null from BaseActivity.getFcmToken must
     * substitute a value before calling.
     */
    @FormUrlEncoded
    @POST("mycpm/index.php?route=api/login")
    fun login(@Field("api_key") apikey: String, @Field("email") email: String, @Field("password") password: String,
              @Field("fcm_token") fcm_token: String): Call<TBWAResponse<User>>

    /**
     * Multipart like userregister, but the reply is parsed as UserImg rather than User.
     */
    @POST("mycpm/index.php?route=api/upload_image")
    fun upload_image(@Body body: MultipartBody): Call<TBWAResponse<UserImg>>

    @FormUrlEncoded
    @POST("mycpm/index.php?route=api/userupdateprofile")
    fun userupdateprofile(@Field("api_key") apikey: String, @Field("user_id") user_id: String,
                          @Field("fullname") fullname: String, @Field("telephone") telephone: String,
                          @Field("p_birthday") p_birthday: String, @Field("p_place_of_birth") p_place_of_birth: String,
                          @Field("gender") gender: String, @Field("p_nationality") p_nationality: String,
                          @Field("p_nation") p_nation: String, @Field("ton_giao") ton_giao: String,
                          @Field("p_degree") p_degree: String, @Field("university") university: String,
                          @Field("specialized") specialized: String, @Field("ngay_tn") ngay_tn: String,
                          @Field("loai_tn") loai_tn: String, @Field("foreign_language") foreign_language: String,
                          @Field("bang_cap") bang_cap: String, @Field("ngay_cap") ngay_cap: String,
                          @Field("marital_status") marital_status: String, @Field("date_into") date_into: String,
                          @Field("passport_number") passport_number: String, @Field("passport_date") passport_date: String,
                          @Field("passport_place") passport_place: String, @Field("p_identity_number") p_identity_number: String,
                          @Field("p_identity_issue_date") p_identity_issue_date: String,
                          @Field("p_identity_issue_place") p_identity_issue_place: String,
                          @Field("p_identity_issue_date_hh") p_identity_issue_date_hh: String,
                          @Field("p_re_address") p_re_address: String, @Field("p_re_province_id") p_re_province_id: String,
                          @Field("p_re_district_id") p_re_district_id: String, @Field("p_re_ward_id") p_re_ward_id: String,
                          @Field("email2") email2: String,
                          @Field("p_so_address") p_so_address: String, @Field("p_so_province_id") p_so_province_id: String,
                          @Field("p_so_district_id") p_so_district_id: String, @Field("p_so_ward_id") p_so_ward_id: String,
                          @Field("p_bank_holder") p_bank_holder: String, @Field("p_bank_number") p_bank_number: String,
                          @Field("p_bank_name") p_bank_name: String,
                          @Field("p_bi_province_id") p_bi_province_id: String, @Field("p_bi_district_id") p_bi_district_id: String,
                          @Field("p_bi_ward_id") p_bi_ward_id: String, @Field("p_protector") p_protector: String): Call<TBWAResponse<User>>

    /**
     * No fields and no api_key; the reply is parsed as SelectUser directly, not wrapped in
     * TBWAResponse.
     */
    @POST("mycpm/index.php?route=api/getSelectUser")
    fun getSelectUser(): Call<SelectUser>

    // Tasks

    @FormUrlEncoded
    @POST("mycpm/index.php?route=api/getTaskList")
    fun getTaskList(@Field("api_key") apikey: String, @Field("user_id") user_id: String): Call<TaskResponse<ArrayList<Task>>>

    // Bookings: data is the JSON array of AddBooking the caller builds

    @FormUrlEncoded
    @POST("mycpm/index.php?route=api/addbooking")
    fun addbooking(@Field("api_key") apikey: String, @Field("user_id") user_id: String,
                   @Field("data") data: String): Call<TBWAResponse<String>>

    /**
     * Sends the same data format as addbooking plus a code field naming the booking to edit.
     */
    @FormUrlEncoded
    @POST("mycpm/index.php?route=api/editbooking")
    fun editbooking(@Field("api_key") apikey: String, @Field("user_id") user_id: String, @Field("code") code: String,
                    @Field("data") data: String): Call<TBWAResponse<String>>

    /**
     * Sends only the code; no data field goes with it.
     */
    @FormUrlEncoded
    @POST("mycpm/index.php?route=api/deletebooking")
    fun deletebooking(@Field("api_key") apikey: String, @Field("user_id") user_id: String,
                      @Field("code") code: String): Call<TBWAResponse<String>>

    /**
     * Booking is Serializable, so rows from this list can go into an Intent extra as they are.
     */
    @FormUrlEncoded
    @POST("mycpm/index.php?route=api/list_booking")
    fun list_booking(@Field("api_key") apikey: String, @Field("user_id") user_id: String): Call<TBWAResponse<ArrayList<Booking>>>

    /**
     * Takes a code field alongside the user, like editbooking and deletebooking.
     */
    @FormUrlEncoded
    @POST("mycpm/index.php?route=api/sendmail")
    fun sendmail(@Field("api_key") apikey: String, @Field("user_id") user_id: String,
                 @Field("code") code: String): Call<TBWAResponse<String>>

    // Employees, devices, notes, notifications, apps

    @FormUrlEncoded
    @POST("mycpm/index.php?route=api/getlistuser")
    fun getlistuser(@Field("api_key") apikey: String, @Field("user_id") user_id: String): Call<TBWAResponse<ArrayList<User>>>

    /**
     * Per-user list parsed into AppList rows.
     */
    @FormUrlEncoded
    @POST("mycpm/index.php?route=api/getmyProject")
    fun getmyProject(@Field("api_key") apikey: String, @Field("user_id") user_id: String): Call<TBWAResponse<ArrayList<AppList>>>

    /**
     * Keyed by api_key alone, with no user, unlike the two device lists below.
     */
    @FormUrlEncoded
    @POST("mycpm/index.php?route=api/getlistdevicenote")
    fun getlistdevicenote(@Field("api_key") apikey: String): Call<TBWAResponse<ArrayList<DeviceNote>>>

    /**
     * Same fields and result type as getlistdeviceuser; only the route differs.
     */
    @FormUrlEncoded
    @POST("mycpm/index.php?route=api/getlistdevice")
    fun getlistdevice(@Field("api_key") apikey: String, @Field("user_id") user_id: String): Call<TBWAResponse<ArrayList<Device>>>

    /**
     * Same shape as getlistdevice; a caller needing both enqueues two separate Calls.
     */
    @FormUrlEncoded
    @POST("mycpm/index.php?route=api/getlistdeviceuser")
    fun getlistdeviceuser(@Field("api_key") apikey: String, @Field("user_id") user_id: String): Call<TBWAResponse<ArrayList<Device>>>

    /**
     * Notifications for one user, parsed into Notification rows.
     */
    @FormUrlEncoded
    @POST("mycpm/index.php?route=api/getnotification")
    fun getnotification(@Field("api_key") apikey: String, @Field("user_id") user_id: String): Call<TBWAResponse<ArrayList<Notification>>>

    // Absence

    @FormUrlEncoded
    @POST("mycpm/index.php?route=api/getlistapprove")
    fun getlistapprove(@Field("api_key") apikey: String, @Field("user_id") user_id: String): Call<TBWAResponse<ArrayList<ListAbsent>>>

    /**
     * The path comes entirely from urll; the token field is sent with the key and user.
     */
    @FormUrlEncoded
    @POST
    fun absentaction(@Field("api_key") apikey: String, @Field("user_id") user_id: String, @Field("token") token: String,
                     @Url urll: String): Call<TBWAResponse<String>>

    /**
     * Unlike list_on_field, the reply is wrapped in AbsentResponse, so the two lists cannot share
     * one Callback type.
     */
    @FormUrlEncoded
    @POST("mycpm/index.php?route=api/list_on_leave")
    fun list_on_leave(@Field("api_key") apikey: String, @Field("user_id") user_id: String): Call<AbsentResponse<ArrayList<ListAbsent>>>

    /**
     * Same fields as list_on_leave, but parsed into the usual TBWAResponse wrapper.
     */
    @FormUrlEncoded
    @POST("mycpm/index.php?route=api/list_on_field")
    fun list_on_field(@Field("api_key") apikey: String, @Field("user_id") user_id: String): Call<TBWAResponse<ArrayList<ListAbsent>>>

    // data is the JSON array of Absent rows the form builds; type "0" is leave, "7" a business trip
    @FormUrlEncoded
    @POST("mycpm/index.php?route=api/addabsent")
    fun addabsent(@Field("api_key") apikey: String, @Field("user_id") user_id: String, @Field("type") type: String,
                  @Field("note") note: String, @Field("data") data: String): Call<TBWAResponseAbsent<String>>

    /**
     * Needs only the absent_id that AbsentActivity returns with RESULT_OK; no api_key is sent.
     */
    @FormUrlEncoded
    @POST("mycpm/index.php?route=api/sendmailabsent")
    fun sendmailabsent(@Field("absent_id") absent_id: String): Call<TBWAResponse<String>>

    // Start-up

    @POST("mycpm/index.php?route=api/get_emailuser")
    fun get_emailuser(): Call<TBWAResponse<ArrayList<String>>>

    /**
     * The only GET here, declared as a property: each read of apiService.background yields a fresh
     * Call, and a Call can be enqueued only once.
     */
    @get:GET("mycpm/index.php?route=api/background")
    val background: Call<Background>

    // Device scanning

    @POST("mycpm/index.php?route=api/upload_imagedevice")
    fun upload_imagedevice(@Body body: MultipartBody): Call<TBWAResponse<String>>

    /**
     * Plans for one user, parsed into Plan rows.
     */
    @FormUrlEncoded
    @POST("mycpm/index.php?route=api/getlistplan")
    fun getlistplan(@Field("api_key") apikey: String, @Field("user_id") user_id: String): Call<TBWAResponse<ArrayList<Plan>>>

    /**
     * is_checked, soluong and device_status all go as strings, so the caller converts numbers or
     * flags itself.
     */
    @FormUrlEncoded
    @POST("mycpm/index.php?route=api/check_device_complete")
    fun check_device_complete(@Field("api_key") apikey: String, @Field("is_checked") is_checked: String,
                              @Field("plan_id") plan_id: String, @Field("device_id") device_id: String,
                              @Field("note") note: String, @Field("soluong") soluong: String,
                              @Field("device_status") device_status: String): Call<TBWAResponse<String>>

    /**
     * Keyed by plan_id and the key only, with no user field.
     */
    @FormUrlEncoded
    @POST("mycpm/index.php?route=api/getlistscan")
    fun getlistscan(@Field("api_key") apikey: String, @Field("plan_id") plan_id: String): Call<TBWAResponse<ArrayList<ScanDetail>>>

    // Home: time keeping

    @FormUrlEncoded
    @POST("mycpm/index.php?route=api/get_time_server")
    fun get_time_server(@Field("api_key") apikey: String): Call<TBWAResponseTime<String>>

    /**
     * The user's work day, parsed as a single WorkDay rather than a list.
     */
    @FormUrlEncoded
    @POST("mycpm/index.php?route=api/userworkday")
    fun userworkday(@Field("api_key") apikey: String, @Field("user_id") user_id: String): Call<TBWAResponse<WorkDay>>

    /**
     * Position goes as latitude and longitude strings; version and imei are sent with each
     * check-in, as in checkinbackup.
     */
    @FormUrlEncoded
    @POST("mycpm/index.php?route=api/usercheckin")
    fun usercheckin(@Field("api_key") apikey: String, @Field("user_id") user_id: String,
                    @Field("latitude") latitude: String, @Field("longitude") longitude: String, @Field("note") note: String,
                    @Field("version") version: String, @Field("imei") imei: String): Call<TBWAResponse<User>>

    /**
     * The only call parsed into TBWAResponseOT; unlike usercheckin, the caller supplies the time.
     */
    @FormUrlEncoded
    @POST("mycpm/index.php?route=api/usercheckout")
    fun usercheckout(@Field("api_key") apikey: String, @Field("user_id") user_id: String,
                     @Field("latitude") latitude: String, @Field("longitude") longitude: String, @Field("note") note: String,
                     @Field("time") time: String): Call<TBWAResponseOT<User>>

    /**
     * data is one string the caller serialises, as with addbooking; no user_id field is sent on
     * its own.
     */
    @FormUrlEncoded
    @POST("mycpm/index.php?route=api/insertOT")
    fun insertOT(@Field("api_key") apikey: String, @Field("data") data: String): Call<TBWAResponse<String>>
}
