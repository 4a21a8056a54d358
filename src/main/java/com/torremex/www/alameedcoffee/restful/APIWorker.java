/*
 * Declares the app's REST endpoints as a Retrofit interface, which RetrofitClient turns into a
 * working implementation with retrofit.create. Each method maps to a path relative to
 * RetrofitClient.BASE_URL. Fixed headers come from @Headers, and per-call values come from @Query
 * parameters, @Body request bodies and @Header arguments, mostly Authorization and UserLanguage.
 * Each method returns a Call, so nothing is sent until the caller runs execute or enqueue, and
 * Gson turns the reply into the given item class. A 401 on any call made through RetrofitClient's
 * client sends it through that client's token refresh, which calls getNewAccessToken here.
 */
package com.torremex.www.alameedcoffee.restful;

import com.torremex.www.alameedcoffee.branches.BranchesDetailsItems;
import com.torremex.www.alameedcoffee.branches.BranchesListItems;
import com.torremex.www.alameedcoffee.items.AddToBasketNetworkItems;
import com.torremex.www.alameedcoffee.items.AddressItems;
import com.torremex.www.alameedcoffee.items.ApplicationVersion;
import com.torremex.www.alameedcoffee.items.AreaItems;
import com.torremex.www.alameedcoffee.items.BranchesLocation;
import com.torremex.www.alameedcoffee.items.BrandsItems;
import com.torremex.www.alameedcoffee.items.CategoriesItems;
import com.torremex.www.alameedcoffee.items.CheckValidationCode;
import com.torremex.www.alameedcoffee.items.CityItems;
import com.torremex.www.alameedcoffee.items.ContactUsItems;
import com.torremex.www.alameedcoffee.items.CountriesItems;
import com.torremex.www.alameedcoffee.items.DataResponse;
import com.torremex.www.alameedcoffee.items.DefaultResponse;
import com.torremex.www.alameedcoffee.items.MyPointsItems;
import com.torremex.www.alameedcoffee.items.NotificationItems;
import com.torremex.www.alameedcoffee.items.OrderDetailItems;
import com.torremex.www.alameedcoffee.items.OrderHistoryItems;
import com.torremex.www.alameedcoffee.items.ProductsItems;
import com.torremex.www.alameedcoffee.items.ProfileItems;
import com.torremex.www.alameedcoffee.items.PromoCodeModel;
import com.torremex.www.alameedcoffee.items.RedemptionRewardsModel;
import com.torremex.www.alameedcoffee.items.RewardItems;
import com.torremex.www.alameedcoffee.items.SliderItems;
import com.torremex.www.alameedcoffee.items.UserLoyaltyItems;
import com.torremex.www.alameedcoffee.ordering.OrderSetupItems;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;

public interface APIWorker {


    /**
     * Takes no Authorization header, so it can run before the user has any access token.
     */
    @Headers({"UserDevicePlatform: 2", "NewMobileVersion: 11"})
    @GET("Common/GetApplicationVersion")
    Call<ApplicationVersion> getApplicationVersion(@Query("applicationId") String applicationId,
                                                   @Query("currentVersionNumber") String currentVersionNumber,
                                                   @Header("UserLanguage") String userLanguage);


    /**
     * Sends only the SessionToken header. RetrofitClient.getRefrishToken calls this on a separate
     * Retrofit instance, and the interceptor stores the returned data with "bearer " put in front
     * as the new Authorization value.
     */
    @Headers({"UserDevicePlatform: 2", "NewMobileVersion: 11"})
    @GET("Security/Login")
    Call<DataResponse> getNewAccessToken(@Header("SessionToken") String sessionToken);

    /**
     * pageNumber is passed through as text, and the server decides what page it stands for.
     * Calling again with the next number is how callers page through results.
     */
    @Headers({"UserDevicePlatform: 2", "NewMobileVersion: 11"})
    @GET("Brand/GetMerchantBrands")
    Call<BrandsItems> getBrands(@Query("merchantId") String merchantId,
                                @Query("pageNumber") String pageNumber,
                                @Header("Authorization") String authorization,
                                @Header("UserLanguage") String userLanguage);

    /**
     * Parses into the same BranchesListItems type as getBranchesThatHasOrdering, so one adapter
     * can show either list. The two differ only in the path they call.
     */
    @Headers({"UserDevicePlatform: 2", "NewMobileVersion: 11"})
    @GET("Branch/GetBranchesByBrandId")
    Call<BranchesListItems> getBranchesByBrandId(@Query("brandId") String brandId,
                                                 @Query("pageNumber") String pageNumber,
                                                 @Header("Authorization") String authorization,
                                                 @Header("UserLanguage") String userLanguage);

    @Headers({"UserDevicePlatform: 2", "NewMobileVersion: 11"})
    @GET("Branch/GetBranchesThatHasOrdering")
    Call<BranchesListItems> getBranchesThatHasOrdering(@Query("brandId") String brandId,
                                                       @Query("pageNumber") String pageNumber,
                                                       @Header("Authorization") String authorization,
                                                       @Header("UserLanguage") String userLanguage);

    /**
     * Returns BranchesLocation rather than BranchesListItems, so its result needs different
     * handling from the brand-based branch lists. The caller formats the coordinates as strings.
     */
    @Headers({"UserDevicePlatform: 2", "NewMobileVersion: 11"})
    @GET("Branch/GetClosestBranches")
    Call<BranchesLocation> getClosestBranches(@Query("latitude") String latitude,
                                              @Query("longitude") String longitude,
                                              @Header("Authorization") String authorization,
                                              @Header("UserLanguage") String userLanguage);

    @Headers({"UserDevicePlatform: 2", "NewMobileVersion: 11"})
    @GET("Branch/GetBranchDetails")
    Call<BranchesDetailsItems> getBranchDetails(@Query("branchId") String branchId,
                                                @Header("Authorization") String authorization,
                                                @Header("UserLanguage") String userLanguage);

    @Headers({"UserDevicePlatform: 2", "NewMobileVersion: 11"})
    @GET("Reward/GetRewards")
    Call<RewardItems> getRewards(@Query("pageNumber") String pageNumber,
                                 @Header("Authorization") String authorization,
                                 @Header("UserLanguage") String userLanguage);

    @Headers({"UserDevicePlatform: 2", "NewMobileVersion: 11"})
    @GET("Order/GetUserAddresses")
    Call<AddressItems> getUserAddresses(@Header("Authorization") String authorization,
                                        @Header("UserLanguage") String userLanguage);

    @Headers({"UserDevicePlatform: 2", "NewMobileVersion: 11"})
    @GET("Notification/GetUserNotifications")
    Call<NotificationItems> getUserNotifications(@Query("pageNumber") String pageNumber,
                                                 @Header("Authorization") String authorization,
                                                 @Header("UserLanguage") String userLanguage);


    /**
     * The order is chosen by a query parameter named "id", not "orderId".
     */
    @Headers({"UserDevicePlatform: 2", "NewMobileVersion: 11"})
    @GET("Order/GetOrderWithItemOptionsDetails")
    Call<OrderDetailItems> getOrderDetails(@Query("id") String id,
                                           @Header("Authorization") String authorization,
                                           @Header("UserLanguage") String userLanguage);

    /**
     * Calls the same path as getCitiesByCountryId but sends no countryId query and does send
     * Authorization. Which country the server uses here comes from its own defaults or the token,
     * not from the request.
     */
    @Headers({"UserDevicePlatform: 2", "NewMobileVersion: 11"})
    @GET("Common/GetCitiesByCountryId")
    Call<CityItems> getCitiesByCountry(@Header("Authorization") String authorization,
                                       @Header("UserLanguage") String userLanguage);


    /**
     * Sends no Authorization, so the slider can load before login.
     */
    @Headers({"UserDevicePlatform: 2", "NewMobileVersion: 11"})
    @GET("Product/GetSliderItems")
    Call<SliderItems> getSliderItems(@Header("UserLanguage") String userLanguage);

    @Headers({"UserDevicePlatform: 2", "NewMobileVersion: 11"})
    @GET("Category/GetBrandCategories")
    Call<CategoriesItems> getBrandCategories(@Query("brandId") String brandId,
                                             @Query("pageNumber") String pageNumber,
                                             @Header("Authorization") String authorization,
                                             @Header("UserLanguage") String userLanguage);

    /**
     * Adds the fixed header UserCity: 1 to every call. No argument can change it, so the city
     * cannot be chosen per call here.
     */
    @Headers({"UserDevicePlatform: 2", "UserCity: 1", "NewMobileVersion: 11"})
    @GET("Product/GetMostPopularItems")
    Call<ProductsItems> getGetMostPopularItems(@Query("brandId") String brandId,
                                               @Query("pageNumber") String pageNumber,
                                               @Header("Authorization") String authorization,
                                               @Header("UserLanguage") String userLanguage);

    /**
     * Sends UserCity: 1 like getGetMostPopularItems but leaves out the NewMobileVersion header,
     * which most other methods send. The same is true of getCategoryItemsByCity below.
     */
    @Headers({"UserDevicePlatform: 2", "UserCity: 1"})
    @GET("Product/GetDailyDishItems")
    Call<ProductsItems> getDailyDishItems(@Query("brandId") String brandId,
                                          @Query("pageNumber") String pageNumber,
                                          @Header("Authorization") String authorization,
                                          @Header("UserLanguage") String userLanguage);

    @Headers({"UserDevicePlatform: 2", "UserCity: 1"})
    @GET("Product/GetCategoryItemsByCity")
    Call<ProductsItems> getCategoryItemsByCity(@Query("categoryId") String categoryId,
                                               @Query("pageNumber") String pageNumber,
                                               @Header("Authorization") String authorization,
                                               @Header("UserLanguage") String userLanguage);

    /**
     * Returns AddToBasketNetworkItems, so the full product details are parsed straight into the
     * type the basket flow works with.
     */
    @Headers({"UserDevicePlatform: 2", "UserCity: 1", "NewMobileVersion: 11"})
    @GET("Product/GetProductFullDetails")
    Call<AddToBasketNetworkItems> getProductFullDetails(@Query("productId") String productId,
                                                        @Header("Authorization") String authorization,
                                                        @Header("UserLanguage") String userLanguage);

    @Headers({"UserDevicePlatform: 2", "NewMobileVersion: 11"})
    @GET("Order/GetUserOrders")
    Call<OrderHistoryItems> getOrderHistory(@Query("pageNumber") String pageNumber,
                                            @Header("Authorization") String authorization,
                                            @Header("UserLanguage") String userLanguage);

    /**
     * Lists the children of the category passed as parentCategoryId. It is paged like
     * getBrandCategories and parses into the same CategoriesItems type.
     */
    @Headers({"UserDevicePlatform: 2", "NewMobileVersion: 11"})
    @GET("Category/GetSubCategories")
    Call<CategoriesItems> getSubCategories(@Query("parentCategoryId") String parentCategoryId,
                                           @Query("pageNumber") String pageNumber,
                                           @Header("Authorization") String authorization,
                                           @Header("UserLanguage") String userLanguage);


    @Headers({"UserDevicePlatform: 2", "NewMobileVersion: 11"})
    @GET("Profile/GetProfileData")
    Call<ProfileItems> getProfileData(@Header("Authorization") String authorization,
                                      @Header("UserLanguage") String userLanguage);

    @Headers({"UserDevicePlatform: 2", "NewMobileVersion: 11"})
    @GET("Profile/GetUserBalanceHistory")
    Call<MyPointsItems> getUserBalanceHistory(@Query("pageNumber") String pageNumber,
                                              @Header("Authorization") String authorization,
                                              @Header("UserLanguage") String userLanguage);

    @Headers({"UserDevicePlatform: 2", "NewMobileVersion: 11"})
    @GET("Profile/GetUserLoyaltyData")
    Call<UserLoyaltyItems> getUserLoyaltyData(@Header("Authorization") String authorization,
                                              @Header("UserLanguage") String userLanguage);

    /**
     * Takes no arguments except the two headers, so the setup data depends only on the token and
     * language.
     */
    @Headers({"UserDevicePlatform: 2", "NewMobileVersion: 11"})
    @GET("Order/GetOrderSetupData")
    Call<OrderSetupItems> getOrderSetupData(@Header("Authorization") String authorization,
                                            @Header("UserLanguage") String userLanguage);


    @Headers({"UserDevicePlatform: 2", "NewMobileVersion: 11"})
    @GET("Common/GetAreasByCityId")
    Call<AreaItems> getAreasByCityId(@Query("cityId") String cityId,
                                     @Header("Authorization") String authorization,
                                     @Header("UserLanguage") String userLanguage);

    @Headers({"UserDevicePlatform: 2", "NewMobileVersion: 11"})
    @GET("Profile/GetUserCode")
    Call<DataResponse> getUserCode(@Header("Authorization") String authorization,
                                   @Header("UserLanguage") String userLanguage);

    @Headers({"UserDevicePlatform: 2", "NewMobileVersion: 11"})
    @GET("Common/GetContactInfo")
    Call<ContactUsItems> getContactInfo(@Header("Authorization") String authorization,
                                        @Header("UserLanguage") String userLanguage);

    @Headers({"UserDevicePlatform: 2", "NewMobileVersion: 11"})
    @GET("Notification/GetNumberofUnreadNotification")
    Call<DataResponse> getUnreadNotificationNumber(@Header("Authorization") String authorization,
                                                   @Header("UserLanguage") String userLanguage);

    /**
     * resourceGroup picks which set of resources the server returns inside DataResponse.
     */
    @Headers({"UserDevicePlatform: 2", "NewMobileVersion: 11"})
    @GET("Common/GetSystemResource")
    Call<DataResponse> getSystemResource(@Query("resourceGroup") String resourceGroup,
                                         @Header("Authorization") String authorization,
                                         @Header("UserLanguage") String userLanguage);

    @Headers({"UserDevicePlatform: 2", "NewMobileVersion: 11"})
    @POST("Order/AddNewCustomerAddress")
    Call<DataResponse> addNewAddress(@Body RequestBody requestBody,
                                     @Header("Authorization") String authorization,
                                     @Header("UserLanguage") String userLanguage);

    @Headers({"UserDevicePlatform: 2", "NewMobileVersion: 11"})
    @GET("Reward/GetRedemptionRewards")
    Call<RedemptionRewardsModel> getRedemptionRewards(@Header("Authorization") String authorization,
                                                      @Header("UserLanguage") String userLanguage);

    @Headers({"UserDevicePlatform: 2", "NewMobileVersion: 11"})
    @GET("Common/GetAllCountriesWithCallingCode")
    Call<CountriesItems> getCountries(@Header("UserLanguage") String userLanguage);


    /**
     * Sends no Authorization, so cities can be listed during sign-up, before any token exists.
     */
    @Headers({"UserDevicePlatform: 2", "NewMobileVersion: 11"})
    @GET("Common/GetCitiesByCountryId")
    Call<CityItems> getCitiesByCountryId(@Query("countryId") String countryId,
                                         @Header("UserLanguage") String userLanguage);


    @Headers({"UserDevicePlatform: 2", "NewMobileVersion: 11"})
    @GET("Order/GetAddressCities")
    Call<CityItems> getAddressCities(@Query("countryId") String countryId,
                                     @Header("UserLanguage") String userLanguage);


    /**
     * Uses GET even though it checks a code against an amount. Both values go in the query string,
     * so the caller formats orderAmount as text.
     */
    @Headers({"UserDevicePlatform: 2", "NewMobileVersion: 11"})
    @GET("Order/CheckPromotionCode")
    Call<PromoCodeModel> getPromoValidity(@Query("promotionCode") String promotionCode,
                                          @Query("orderAmount") String orderAmount,
                                          @Header("Authorization") String authorization,
                                          @Header("UserLanguage") String userLanguage);


    @POST("Profile/VerifyMobileNumber")
    @Headers({"UserDevicePlatform: 2", "NewMobileVersion: 11"})
    Call<DataResponse> postVerifyMobileNumber(@Body RequestBody verifyMobileNumberRequest,
                                              @Header("UserLanguage") String userLanguage);


    @POST("Branch/RateUs")
    @Headers({"UserDevicePlatform: 2", "NewMobileVersion: 11"})
    Call<DataResponse> rateBranch(@Body RequestBody requestBody,
                                  @Header("Authorization") String authorization,
                                  @Header("UserLanguage") String userLanguage);

    /**
     * Despite its name this is a POST. The code goes in the query, and the caller is identified by
     * TempSessionToken instead of Authorization, the same header resendSMS uses.
     */
    @POST("Profile/CheckValidationCode")
    @Headers({"UserDevicePlatform: 2", "NewMobileVersion: 11"})
    Call<CheckValidationCode> getValidationCode(@Query("verificationCode") String verificationCode,
                                                @Header("TempSessionToken") String tempSessionToken,
                                                @Header("UserLanguage") String userLanguage);

    @POST("Order/AddOrderWithItemOptions")
    @Headers({"UserDevicePlatform: 2", "NewMobileVersion: 11"})
    Call<DataResponse> addOrderWithOptions(@Body RequestBody requestBody,
                                           @Header("Authorization") String authorization,
                                           @Header("UserLanguage") String userLanguage);

    /**
     * Sends no body; the only request data is the branchId query.
     */
    @POST("Branch/CheckInUser")
    @Headers({"UserDevicePlatform: 2", "NewMobileVersion: 11"})
    Call<DefaultResponse> postCheckInUser(@Query("branchId") String branchId,
                                          @Header("Authorization") String authorization,
                                          @Header("UserLanguage") String userLanguage);

    @Headers({"UserDevicePlatform: 2", "NewMobileVersion: 11"})
    @POST("Common/SendContactMessage")
    Call<DataResponse> sendContactMessage(@Body RequestBody requestBody,
                                          @Header("Authorization") String authorization,
                                          @Header("UserLanguage") String userLanguage);

    /**
     * Sends no Authorization, so exceptions can be logged even when the user has no valid token.
     */
    @POST("Common/ApplicationLogException")
    @Headers({"UserDevicePlatform: 2", "NewMobileVersion: 11"})
    Call<DefaultResponse> postException(@Body RequestBody exceptionRequest,
                                        @Header("UserLanguage") String userLanguage);

    /**
     * The reward to redeem goes as the "id" query parameter on a POST with no body.
     */
    @POST("Reward/RedeemReward")
    @Headers({"UserDevicePlatform: 2", "NewMobileVersion: 11"})
    Call<DefaultResponse> redeemReward(@Query("id") String id,
                                       @Header("Authorization") String authorization,
                                       @Header("UserLanguage") String userLanguage);


    /**
     * The new language goes in the languageId query, separate from the UserLanguage header that
     * labels this request itself.
     */
    @PUT("Profile/UpdateLanguage")
    @Headers({"UserDevicePlatform: 2", "NewMobileVersion: 11"})
    Call<DefaultResponse> updateLanguage(@Query("languageId") String languageId,
                                         @Header("Authorization") String authorization,
                                         @Header("UserLanguage") String userLanguage);

    @PUT("Profile/AddReferralCode")
    @Headers({"UserDevicePlatform: 2", "NewMobileVersion: 11"})
    Call<DefaultResponse> putReferralCode(@Query("referralId") String referralId,
                                          @Header("Authorization") String authorization,
                                          @Header("UserLanguage") String userLanguage);

    @PUT("Profile/ResendVerificationCode")
    @Headers({"UserDevicePlatform: 2", "NewMobileVersion: 11"})
    Call<DefaultResponse> resendSMS(@Header("TempSessionToken") String tempSessionToken,
                                    @Header("UserLanguage") String userLanguage);

    @PUT("Profile/UpdateProfile")
    @Headers({"UserDevicePlatform: 2", "NewMobileVersion: 11"})
    Call<DefaultResponse> updateProfile(@Body RequestBody newProfileInfo,
                                        @Header("Authorization") String authorization,
                                        @Header("UserLanguage") String userLanguage);

    /**
     * notificationIds is one query string, so the caller must join several ids into whatever
     * format the server expects.
     */
    @PUT("Notification/UpdateSubscriberNotificationStatus")
    @Headers({"UserDevicePlatform: 2", "NewMobileVersion: 11"})
    Call<DefaultResponse> updateNotificationStatus(@Query("notificationIds") String notificationIds,
                                                   @Header("Authorization") String authorization,
                                                   @Header("UserLanguage") String userLanguage);

    /**
     * Unlike the other PUT methods here, this one returns DataResponse rather than
     * DefaultResponse.
     */
    @PUT("Notification/UpdateNotificationToken")
    @Headers({"UserDevicePlatform: 2", "NewMobileVersion: 11"})
    Call<DataResponse> putUpdateNotiToken(@Query("updateNotificationToken") String updateNotificationToken,
                                          @Header("Authorization") String authorization,
                                          @Header("UserLanguage") String userLanguage);

}
