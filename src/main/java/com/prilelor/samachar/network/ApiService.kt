/*
 * Declares the HTTP endpoints for live streams, banners, categories, profile, posts and news
 * submission, all relative to the base URL that RetrofitClient configures.
 * RetrofitClient.apiService builds the implementation, and every method is a suspend function, so
 * each call must run inside a coroutine.
 */
package com.prilelor.samachar.network

import com.prilelor.samachar.model.AddNewsResponse
import com.prilelor.samachar.model.BannerResponse
import com.prilelor.samachar.model.CategoryResponse
import com.prilelor.samachar.model.LiveLinkResponse
import com.prilelor.samachar.model.PostsResponse
import com.prilelor.samachar.model.ProfileResponse
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

interface ApiService {

    /**
     * Form-encoded POST; title and description become URL-encoded fields in the request body.
     */
    @FormUrlEncoded
    @POST("create_livestream.php")
    suspend fun createLiveStream(
        @Field("title") title: String,
        @Field("description") description: String
    ): LiveLinkResponse

    @GET("livelink.php")
    suspend fun getLiveLink(): List<LiveLinkResponse>

    /**
     * Same endpoint as getLiveLink, narrowed by a type query parameter; the reply is still a JSON
     * array.
     */
    @GET("livelink.php")
    suspend fun getLiveLinkByType(
        @Query("type") type: String
    ): List<LiveLinkResponse>


    /**
     * Returns the raw ResponseBody, so the caller must read and close it.
     */
    @FormUrlEncoded
    @POST("update_livestream.php")
    suspend fun updateLiveMetaData(
        @Field("id") id: String,
        @Field("title") title: String,
        @Field("description") description: String
    ): ResponseBody

    @GET("get_banners.php")
    suspend fun getBanners(): BannerResponse
    @GET("api_get_categories.php")
    suspend fun getCategories():  CategoryResponse

    @GET("api_reporter_profile.php")
    suspend fun getReporterProfile(): ProfileResponse

    @GET("api_reporter_posts.php")
    suspend fun getReporterPosts(): PostsResponse

    /**
     * Multipart upload: text fields are sent as parts named here, while thumbnail carries its own
     * part name and file headers.
     */
    @Multipart
    @POST("api_add_news.php")
    suspend fun addNews(
        @Part("title") title: RequestBody,
        @Part("category") category: RequestBody,
        @Part("short_desc") shortDesc: RequestBody,
        @Part("full_desc") fullDesc: RequestBody,
        @Part thumbnail: MultipartBody.Part
    ): AddNewsResponse


}
