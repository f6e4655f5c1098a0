/*
 * Declares the server's HTTP endpoints as a Retrofit interface; each method builds a Call that the
 * caller enqueues or executes, with paths resolved against the base URL of the Retrofit instance
 * that creates the service. Login, register and refresh send form fields and return an
 * AccessToken. Most others either GET lists of entities, sometimes filtered by query parameters,
 * or POST lists as JSON bodies and get a ServerResponse back. MapsActivity uses postLocation with
 * the customers whose sent column is 0.
 */
package lk.appslanka.kanidistribution.network;

import java.util.List;

import lk.appslanka.kanidistribution.entity.AccessToken;
import lk.appslanka.kanidistribution.entity.ApiResponse;
import lk.appslanka.kanidistribution.entity.Appointment;
import lk.appslanka.kanidistribution.entity.Bank;
import lk.appslanka.kanidistribution.entity.Brand;
import lk.appslanka.kanidistribution.entity.Category;
import lk.appslanka.kanidistribution.entity.Cheque;
import lk.appslanka.kanidistribution.entity.City;
import lk.appslanka.kanidistribution.entity.Customer;
import lk.appslanka.kanidistribution.entity.Discount;
import lk.appslanka.kanidistribution.entity.DiscountType;
import lk.appslanka.kanidistribution.entity.Magazine;
import lk.appslanka.kanidistribution.entity.OrderDetail;
import lk.appslanka.kanidistribution.entity.OrderType;
import lk.appslanka.kanidistribution.entity.POrder;
import lk.appslanka.kanidistribution.entity.Payment;
import lk.appslanka.kanidistribution.entity.PaymentType;
import lk.appslanka.kanidistribution.entity.Product;
import lk.appslanka.kanidistribution.entity.Route;
import lk.appslanka.kanidistribution.entity.ServerResponse;
import lk.appslanka.kanidistribution.entity.Setting;
import lk.appslanka.kanidistribution.entity.Stock;
import lk.appslanka.kanidistribution.entity.Unit;
import lk.appslanka.kanidistribution.entity.User;
import lk.appslanka.kanidistribution.entity.Visit;
import lk.appslanka.kanidistribution.report.payments.users.PaymentByUser;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ApiService {
    /**
     * The "name" form field is filled from userName.
     */
    @POST("register")
    @FormUrlEncoded
    Call<AccessToken> register(@Field("name") String userName, @Field("email") String email, @Field("password") String password);


    @POST("login")
    @FormUrlEncoded
    Call<AccessToken> login(@Field("username") String username, @Field("password") String password);

    /**
     * Exchanges a refresh token for a new AccessToken.
     */
    @POST("refresh")
    @FormUrlEncoded
    Call<AccessToken> refresh(@Field("refresh_token") String refreshToken);

    @GET("user")
    Call<User> user();

    @GET("customers")
    Call<List<Customer>> customers();

    @GET("routes")
    Call<List<Route>> getAllRoutes();

    /**
     * Same path as customers(); this overload adds an id query parameter, which Retrofit leaves
     * out when it is null.
     */
    @GET("customers")
    Call<List<Customer>> customers(@Query("id") String id);

    /**
     * The list is serialized into the JSON body by the configured converter.
     */
    @POST("customers")
    Call<ServerResponse> postCustomers(@Body List<Customer> customerList);


    @POST("stocks")
    Call<ServerResponse> postAllStock(@Body List<Stock> stockList);

    /**
     * Same body type as postAllStock; only the path differs.
     */
    @POST("product_stocks")
    Call<ServerResponse> postAllProductStock(@Body List<Stock> stockList);

    @GET("stocks")
    Call<List<Stock>> getAllStock();

    @POST("products")
    Call<Product> postProducts(@Body Product product);

    /**
     * Same path as postProducts; only the HTTP verb differs.
     */
    @PUT("products")
    Call<Product> putProducts(@Body Product product);

    @GET("products")
    Call<List<Product>> getAllProducts();

    /**
     * Returns ApiResponse, whose message MapsActivity shows on success, rather than
     * ServerResponse.
     */
    @POST("customers/location")
    Call<ApiResponse> postLocation(@Body List<Customer> customerList);

    @GET("categories")
    Call<List<Category>> getAllCategories();

    @GET("magazines")
    Call<List<Magazine>> getAllMagazines();

    @GET("brands")
    Call<List<Brand>> getAllBrands();


    @GET("cities")
    Call<List<City>> getAllCities();
    /**
     * credit is an int, so it is always sent; only the string query can be left out by passing
     * null.
     */
    @GET("order_details")
    Call<List<OrderDetail>> getOrderDetails(@Query("order_detail_at") String orderDetailAt, @Query("credit") int credit);

    /**
     * The "V1/" prefix gives a separate path from the filtered order_details calls, with no
     * parameters.
     */
    @GET("V1/order_details")
    Call<List<OrderDetail>> getAllOrderDetails();


    /**
     * Same path as getOrderDetails, filtered by customer and id instead.
     */
    @GET("order_details")
    Call<List<OrderDetail>> getAllOrderDetails(@Query("customer") String customer, @Query("id") String id);

    @POST("order_details")
    Call<ServerResponse> postOrderDetails(@Body List<OrderDetail> orderDetailList);

    @GET("orders")
    Call<List<POrder>> getAllOrderByProduct(@Query("order_at") String orderAt);

    @POST("appointments")
    Call<ServerResponse> postAppointments(@Body List<Appointment> appointmentsList);

    /**
     * Same path as postAppointments; this one posts a single object instead of a list.
     */
    @POST("appointments")
    Call<ServerResponse> postAppointment(@Body Appointment appointment);

    @GET("settings")
    Call<List<Setting>> getAllSettings();

    @GET("appointments")
    Call<List<Appointment>> getAllAppointments(@Query("start_at") String startAt);


    @GET("payments")
    Call<List<Payment>> getAllPayment(@Query("customer") String customer);


    /**
     * Same path as getAllPayment, filtered by payment date instead of customer.
     */
    @GET("payments")
    Call<List<Payment>> getAllPaymentForDate(@Query("payment_at") String paymentAt);

    @GET("V1/payments")
    Call<List<Payment>> getAllPayments();


    @POST("payments")
    Call<ServerResponse> postPayments(@Body List<Payment> payments);


    /**
     * Returns report rows of type PaymentByUser for one payment date.
     */
    @GET("payments_by_users")
    Call<List<PaymentByUser>> getPaymentByUsers(@Query("payment_at") String paymentAt);

    @GET("cheques")
    Call<List<Cheque>> getCustomersCheque(@Query("customer") String customer);

    /**
     * Same path as getCustomersCheque, filtered by release date instead of customer.
     */
    @GET("cheques")
    Call<List<Cheque>> getAllChques(@Query("release_at") String releaseAt);

    @POST("cheques")
    Call<ServerResponse> postCheques(@Body List<Cheque> cheques);

    @GET("banks")
    Call<List<Bank>> getAllBanks();

    @GET("discounts")
    Call<List<Discount>> getAllDiscounts();

    @GET("users")
    Call<List<User>> getUsers(@Query("from") String from);


    @GET("discount_types")
    Call<List<DiscountType>> getAllDiscountTypes();


    @GET("payment_types")
    Call<List<PaymentType>> getAllPaymentTypes();

    @GET("units")
    Call<List<Unit>> getAllUnits() ;

    @POST("users")
    Call<User> postUser(@Body User user);

    /**
     * id is placed into the path, and the user is sent as the body; the reply is parsed as a list.
     */
    @PUT("users/{id}")
    Call<List<User>> changeUserStatus(@Body User user,@Path("id") int id);

    @GET("order_types")
    Call<List<OrderType>> getAllOrderTypes() ;

    /**
     * Sends the serial as a form field; the reply is a ServerResponse.
     */
    @POST("exist/stock")
    @FormUrlEncoded
    Call<ServerResponse> existStock(@Field("product_serial") String productSerial);

    @GET("track")
    Call<POrder> track(@Query("product_serial") String productSerial);

    /**
     * Same lookup by serial as track, but against the track_stock path, returning a Stock.
     */
    @GET("track_stock")
    Call<Stock> track_stock(@Query("product_serial") String productSerial);

    /**
     * days is an int and is always sent as a query parameter.
     */
    @GET("to_visit")
    Call<List<Visit>> toVisit(@Query("days") int days);

    /**
     * The file part carries its own part name and content type; name and customer_id are sent as
     * separate text parts. The reply is returned as a raw ResponseBody without conversion.
     */
    @Multipart
    @POST("upload")
    Call<ResponseBody> uploadImage(@Part MultipartBody.Part filePart, @Part("name") RequestBody name, @Part("customer_id") RequestBody customerId);
}
