/*
 * A cheque record that is read from JSON by Gson under the @SerializedName keys and stored as a
 * Sugar ORM table, with chequeId as its unique column. Dates, amounts and most ids are kept as
 * strings; status, type and sent are nullable Integers, and released is a primitive int. The
 * static load method reads cheques back from the local SQLite database. It joins each cheque to
 * its customer and, when there is one, its bank, and can narrow the result by cheque id, by
 * customer id, or by both. Each result carries a small Customer and Bank object built from the
 * joined columns.
 */
package lk.appslanka.kanidistribution.entity;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.orm.SugarDb;
import com.orm.dsl.Table;
import com.orm.dsl.Unique;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

@Table
public class Cheque implements Serializable {

    /**
     * The server's "id" is stored in this unique column, which load reads back as CHEQUE_ID.
     */
    @Expose
    @SerializedName("id")
    @Unique
    private String chequeId;

    @Expose
    @SerializedName("cheque_at")
    private String chequeAt;

    @Expose
    @SerializedName("release_at")
    private String releaseAt;

    @Expose
    @SerializedName("no")
    private String no;

    @Expose
    @SerializedName("bank_id")
    private String bankId;

    @Expose
    @SerializedName("amount")
    private String amount;

    @Expose
    @SerializedName("payment_id")
    private String paymentId;

    @Expose
    @SerializedName("customer_id")
    private String customerId;

    @Expose
    @SerializedName("desc")
    private String desc;

    @Expose
    @SerializedName("image")
    private String image;

    @Expose
    @SerializedName("prepaired_by")
    private String prepairedBy;

    @Expose
    @SerializedName("approved_by")
    private String approvedBy;

    @Expose
    @SerializedName("deposit_by")
    private String depositBy;


    @Expose
    @SerializedName("updated_by")
    private String updatedBy;



    /**
     * As a nullable Integer this stays null when the JSON omits it, unlike released below.
     */
    @Expose
    @SerializedName("status_id")
    private Integer statusId;

    /**
     * As a primitive, this is 0 whenever the JSON has no "released" value.
     */
    @Expose
    @SerializedName("released")
    private int released;

    @Expose
    @SerializedName("created_at")
    private String createdAt;

    @Expose
    @SerializedName("cheque_type_id")
    private Integer chequeTypeId;

    @Expose
    @SerializedName("updated_at")
    private String updatedAt;

    @Expose
    @SerializedName("sent")
    private Integer sent;

    /**
     * The nested customer and bank come from the JSON; objects returned by load hold only id, name
     * and address.
     */
    @Expose
    @SerializedName("customer")
    private Customer customer;

    @Expose
    @SerializedName("bank")
    private Bank bank;

    public String getChequeId() {
        return chequeId;
    }

    public void setChequeId(String chequeId) {
        this.chequeId = chequeId;
    }

    public String getChequeAt() {
        return chequeAt;
    }

    public void setChequeAt(String chequeAt) {
        this.chequeAt = chequeAt;
    }

    public String getReleaseAt() {
        return releaseAt;
    }

    public void setReleaseAt(String releaseAt) {
        this.releaseAt = releaseAt;
    }

    public String getNo() {
        return no;
    }

    public void setNo(String no) {
        this.no = no;
    }

    public String getBankId() {
        return bankId;
    }

    public void setBankId(String bankId) {
        this.bankId = bankId;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public void setPaymentId(String paymentId) {
        this.paymentId = paymentId;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getPrepairedBy() {
        return prepairedBy;
    }

    public void setPrepairedBy(String prepairedBy) {
        this.prepairedBy = prepairedBy;
    }

    public String getApprovedBy() {
        return approvedBy;
    }

    public void setApprovedBy(String approvedBy) {
        this.approvedBy = approvedBy;
    }

    public String getDepositBy() {
        return depositBy;
    }

    public void setDepositBy(String depositBy) {
        this.depositBy = depositBy;
    }

    public String getUpdatedBy() {
        return updatedBy;
    }

    public void setUpdatedBy(String updatedBy) {
        this.updatedBy = updatedBy;
    }



    public Integer getStatusId() {
        return statusId;
    }

    public void setStatusId(Integer statusId) {
        this.statusId = statusId;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public int getReleased() {
        return released;
    }

    public void setReleased(int released) {
        this.released = released;
    }

    public Integer getChequeTypeId() {
        return chequeTypeId;
    }

    public void setChequeTypeId(Integer chequeTypeId) {
        this.chequeTypeId = chequeTypeId;
    }

    public Integer getSent() {
        return sent;
    }

    public void setSent(Integer sent) {
        this.sent = sent;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public Bank getBank() {
        return bank;
    }

    public void setBank(Bank bank) {
        this.bank = bank;
    }

    /**
     * Either id may be null, and null means that filter is not applied. The method returns an
     * empty list when no rows match. Each call opens its own database handle and closes it before
     * returning.
     */
    public static ArrayList<Cheque> load(Context mContext, String chequeId, String customerId) {
        ArrayList<Cheque> chequeArrayList = new ArrayList<Cheque>();

        SugarDb sugarDb = new SugarDb(mContext);
        SQLiteDatabase db = sugarDb.getDB();

        // The INNER JOIN drops any cheque whose customer_id has no local customer row, while the
        // LEFT JOIN keeps cheques with no matching bank and leaves their bank columns NULL. Both
        // customer.* and bank.* bring NAME and ADDRESS columns, so the aliases keep the two apart.
        String mQuery = "SELECT cheque.*,  customer.*, bank.*, customer.name as CUSTOMER_NAME, customer.address as CUSTOMER_ADDRESS, bank.name as BANK_NAME, bank.address as BANK_ADDRESS FROM cheque " +
                " INNER JOIN customer ON customer.customer_id = cheque.customer_id LEFT JOIN bank ON bank.bank_id = cheque.bank_id";


        String[] arrayArgs = null;

        // The WHERE clause and the argument array are built together so their placeholders stay in
        // step. For example, load(ctx, null, "12") appends "WHERE cheque.customer_id = ?" with
        // args {"12"}, and two nulls leave out WHERE, so every joined cheque is returned.
        if (chequeId !=null && customerId != null){
            mQuery +=" WHERE cheque.cheque_id = ? AND cheque.customer_id = ? ";
            arrayArgs = new String[]{chequeId,customerId};
        }else if (chequeId !=null){
            mQuery +=" WHERE cheque.cheque_id = ?";
            arrayArgs = new String[]{chequeId};
        }else if (customerId !=null){
            mQuery +=" WHERE cheque.customer_id = ? ";
            arrayArgs = new String[]{customerId};
        }


        // release_at holds strings, so this orders by string comparison, from the greatest value
        // down.
        mQuery +=" ORDER BY cheque.release_at DESC ";

        Cursor cursor = db.rawQuery(mQuery, arrayArgs);

        // The cursor is placed on the first row and moved on once per pass, so the loop visits
        // each row exactly once.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            for (int i = 0; i <cursor.getCount(); i++) {
                // Only the columns read below are copied. Status, image, prepared, approved,
                // deposit and timestamp fields stay null on the returned cheques.
                String mChequeId, mChequeAt, mReleaseAt, mNo, mBankId, mAmount, mPaymentId, mCustomerId, mDesc, mUpdateBy ;
                int mChequeTypeId,mSent,mReleased;

                String mCustomerName,mCustomerAddress,mBankName,mBankAddress;


                // getColumnIndexOrThrow fails with an exception if a named column is missing from
                // the result, so these names must match the stored column names.
                mChequeId = cursor.getString(cursor.getColumnIndexOrThrow("CHEQUE_ID"));
                mReleaseAt = cursor.getString(cursor.getColumnIndexOrThrow("RELEASE_AT"));
                mNo = cursor.getString(cursor.getColumnIndexOrThrow("NO"));
                mChequeAt = cursor.getString(cursor.getColumnIndexOrThrow("CHEQUE_AT"));
                mAmount = cursor.getString(cursor.getColumnIndexOrThrow("AMOUNT"));
                mDesc = cursor.getString(cursor.getColumnIndexOrThrow("DESC"));
                mPaymentId = cursor.getString(cursor.getColumnIndexOrThrow("PAYMENT_ID"));
                mUpdateBy = cursor.getString(cursor.getColumnIndexOrThrow("UPDATED_BY"));
                mReleased = cursor.getInt(cursor.getColumnIndexOrThrow("RELEASED"));
                // A NULL column is read back as 0 by getInt, so the chequeTypeId and sent values
                // set from this loop are never null.
                mChequeTypeId = cursor.getInt(cursor.getColumnIndexOrThrow("CHEQUE_TYPE_ID"));
                // customer.* brings a SENT column too, which getColumnIndexOrThrow would pick; the
                // cheque's own comes first.
                mSent = cursor.getInt(Arrays.asList(cursor.getColumnNames()).indexOf("SENT"));


                //customer details
                mCustomerId = cursor.getString(cursor.getColumnIndexOrThrow("CUSTOMER_ID"));
                // The aliases are read here because the plain NAME and ADDRESS columns occur twice
                // in each row.
                mCustomerName = cursor.getString(cursor.getColumnIndexOrThrow("CUSTOMER_NAME"));
                mCustomerAddress = cursor.getString(cursor.getColumnIndexOrThrow("CUSTOMER_ADDRESS"));


                //bank details
                mBankId = cursor.getString(cursor.getColumnIndexOrThrow("BANK_ID"));
                mBankAddress = cursor.getString(cursor.getColumnIndexOrThrow("BANK_ADDRESS"));
                mBankName = cursor.getString(cursor.getColumnIndexOrThrow("BANK_NAME"));

                Cheque cheque = new Cheque();
                cheque.setChequeId(mChequeId);
                cheque.setChequeAt(mChequeAt);
                cheque.setReleaseAt(mReleaseAt);
                cheque.setCustomerId(mCustomerId);
                cheque.setAmount(mAmount);
                cheque.setNo(mNo);
                cheque.setPaymentId(mPaymentId);
                cheque.setDesc(mDesc);
                cheque.setUpdatedBy(mUpdateBy);
                cheque.setReleased(mReleased);
                cheque.setChequeTypeId(mChequeTypeId);
                cheque.setSent(mSent);
                // These objects carry only the id, name and address read from the join; none of
                // their other fields is set.
                Customer cus = new Customer();
                cus.setCustomerId(mCustomerId);
                cus.setName(mCustomerName);
                cus.setAddress(mCustomerAddress);
                cheque.setCustomer(cus);
                Bank bank  = new Bank();
                bank.setBankId(mBankId);
                bank.setName(mBankName);
                bank.setAddress(mBankAddress);
                cheque.setBank(bank);

                chequeArrayList.add(cheque);
                cursor.moveToNext();
            }
        }
        // The cursor and the database are closed even when no rows were read.
        cursor.close();
        sugarDb.close();
        return  chequeArrayList;
    }
}
