/*
 * Stores fixed-income products and their charges. Every write goes through VersionedRows.write,
 * which supplies a DBHelper, one version and one write time that are stamped on each row touched.
 * Reads are Singles that query the database when subscribed. A product's charges are found by
 * charge type 7 and a cid that starts with the product id, sorted by bill date. filter splits
 * these charges into the product's own transfers and its other charges, and listAmounts and
 * getTotal turn the transfers into signed sums. Yield and rate come from the product's own fields,
 * not from its charges. Deleting a product also marks its remind and charges deleted within the
 * same write call.
 */
package com.lormevio.accounting.charge;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Function;

import android.content.Context;

import com.lormevio.accounting.dao.VersionProvider;
import com.lormevio.accounting.dao.FixedFinanceProductDao;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FixedFinanceProduct;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.util.Result;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * 固定收益理财. A product's charges carry charge type 7 and a cid of the product id, or the
 * product id, "_" and a number. Money goes in and out of the product's own account (cthisfundid)
 * by transfers, bill 3 in and bill 4 out; its other charges, such as interest or fees, have other
 * bills. The rate is a percentage per year, month or day for rate type 0, 1 or 2. Writes stamp
 * version = max version + 1 and a write time; operation type 0 on insert, 1 on update, 2 on
 * delete. Queries skip rows with operatortype 2.
 */
public class FixedFinanceProductDaoImpl implements FixedFinanceProductDao {

    /**
     * Handed to every VersionedRows.write call this class makes.
     */
    private final VersionProvider versionProvider;

    public FixedFinanceProductDaoImpl(VersionProvider versionProvider) {
        this.versionProvider = versionProvider;
    }

    @Override
    public Single<Integer> saveProduct(Context context, FixedFinanceProduct item) {
        // Operation type 0 stamps the product as a new row.
        return write(context, item, 0);
    }

    /**
     * The plan rate becomes the product's rate; the preferential and extra rates have no column.
     */
    @Override
    public Single<Integer> updateProductRates(Context context, final FixedFinanceProduct product, final double planRate,
                                          double prefRate, double extraRate) {
        return VersionedRows.write(versionProvider, context, VersionedRows.userIdOf(context, product), new VersionedRows.Write() {
            @Override
            public int write(DBHelper helper, long version, Date writeDate) throws SQLException {
                Dao<FixedFinanceProduct, String> dao = helper.getFixedFinanceProductDao();
                // Only planRate reaches the row. prefRate and extraRate are ignored.
                VersionedRows.set(dao, product, FixedFinanceProduct.C_RATE, planRate);
                // Saved as an update (operation type 1) under the same version and time as the
                // rate change.
                return VersionedRows.save(dao, product, version, 1, writeDate);
            }
        });
    }

    /**
     * Saves a transfer of the product, numbered num, and the product.
     */
    @Override
    public Single<Integer> settleProduct(Context context, FixedFinanceProduct product, UserCharge inCharge,
                                     UserCharge outCharge, int num) {
        // The charges are saved in the order inCharge, outCharge. settleProductWithFee passes
        // outCharge first, so the order differs between the two methods.
        return settle(context, product, num, inCharge, outCharge);
    }

    /**
     * Saves a transfer of the product with its fee charge, numbered flag, and the product.
     */
    @Override
    public Single<Integer> settleProductWithFee(Context context, FixedFinanceProduct product, UserCharge outCharge,
                                            UserCharge inCharge, UserCharge feeCharge, int flag) {
        // flag is the number that goes after "_" in each charge's cid.
        return settle(context, product, flag, outCharge, inCharge, feeCharge);
    }

    /**
     * The user's live charges of the product but outCharge.
     */
    @Override
    public Single<List<UserCharge>> listProductCharges(Context context, final FixedFinanceProduct product,
                                                   final UserCharge outCharge, final String userId) {
        return charges(context, product.getProductId()).map(new Function<List<UserCharge>, List<UserCharge>>() {
            @Override
            public List<UserCharge> apply(List<UserCharge> charges) {
                List<UserCharge> result = new ArrayList<>();
                for (UserCharge charge : charges) {
                    // Both userId and outCharge must be non-null, because userId.equals and
                    // outCharge.getChargeId are called for every charge. A charge with a null user
                    // id is dropped.
                    if (userId.equals(charge.getUserId()) && !charge.getChargeId().equals(outCharge.getChargeId())) {
                        result.add(charge);
                    }
                }
                return result;
            }
        });
    }

    /**
     * The live charges of the product that the charge belongs to.
     */
    @Override
    public Single<List<UserCharge>> listChargeProducts(Context context, UserCharge userCharge) {
        // The product id is taken from the charge's cid.
        String typeId = userCharge.getTypeId();
        int split = typeId.indexOf('_');
        // Example: cid "p7_3" has its '_' at 2, so "p7" is used. A cid with no '_', or one that
        // starts with '_', is used whole.
        return charges(context, split > 0 ? typeId.substring(0, split) : typeId);
    }

    /**
     * The user's last written live product.
     */
    @Override
    public Single<Result<FixedFinanceProduct>> queryProducts(Context context, final String userId) {
        // A limit of 1 keeps only the newest row by update time. An empty list becomes
        // Result.empty().
        return listProducts(context, userId, 1).map(new Function<List<FixedFinanceProduct>, Result<FixedFinanceProduct>>() {
            @Override
            public Result<FixedFinanceProduct> apply(List<FixedFinanceProduct> products) {
                return products.isEmpty() ? Result.<FixedFinanceProduct>empty() : Result.of(products.get(0));
            }
        });
    }

    /**
     * The user's live products, last written first; at most num of them when num is above 0.
     */
    @Override
    public Single<List<FixedFinanceProduct>> listProducts(Context context, final String userId, final int num) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<FixedFinanceProduct>>() {
            @Override
            public void subscribe(SingleEmitter<List<FixedFinanceProduct>> emitter) throws Exception {
                QueryBuilder<FixedFinanceProduct, String> qb = DBHelper.getInstance(appContext).getFixedFinanceProductDao().queryBuilder();
                // and(2) joins the user match and the not-deleted check. Rows come in descending
                // update time.
                qb.orderBy(FixedFinanceProduct.C_UPDATE_TIME, false).where().eq(FixedFinanceProduct.C_USER_ID, userId)
                        .ne(FixedFinanceProduct.C_OPERATOR_TYPE, 2).and(2);
                // A num of 0 or below leaves the query unlimited.
                if (num > 0) {
                    qb.limit((long) num);
                }
                emitter.onSuccess(qb.query());
            }
        });
    }

    @Override
    public List<FixedFinanceProduct> getSyncData(Context context, String userId, long version) throws SQLException {
        // Which of the user's rows count as changed since version is decided by
        // VersionedRows.changedRows.
        return VersionedRows.changedRows(DBHelper.getInstance(context).getFixedFinanceProductDao(), userId, version);
    }

    @Override
    public boolean mergeSyncData(Context context, Iterator<FixedFinanceProduct> iterator, long minVersion, long maxVersion) {
        return VersionedRows.merge(context, FixedFinanceProduct.class, iterator, minVersion, maxVersion);
    }

    @Override
    public Single<Integer> updateProduct(Context context, FixedFinanceProduct product) {
        // Operation type 1 stamps the stored product as updated.
        return write(context, product, 1);
    }

    /**
     * The live product with this id.
     */
    @Override
    public Single<Result<FixedFinanceProduct>> getProduct(Context context, final String userId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Result<FixedFinanceProduct>>() {
            @Override
            public void subscribe(SingleEmitter<Result<FixedFinanceProduct>> emitter) throws Exception {
                // Despite its name, the userId argument is matched against the product id column.
                // queryForFirst gives null when nothing matches, and ofNullable turns that into an
                // empty Result.
                emitter.onSuccess(Result.ofNullable(DBHelper.getInstance(appContext).getFixedFinanceProductDao().queryBuilder().where()
                        .eq(FixedFinanceProduct.C_PRODUCT_ID, userId).ne(FixedFinanceProduct.C_OPERATOR_TYPE, 2)
                        .and(2).queryForFirst()));
            }
        });
    }

    /**
     * Deletes every row of the user outright; returns how many.
     */
    @Override
    public int deleteUserData(Context context, String userId) throws SQLException {
        return VersionedRows.deleteRows(DBHelper.getInstance(context).getFixedFinanceProductDao(), userId);
    }

    /**
     * Marks the product, its remind and its charges deleted.
     */
    @Override
    public Single<Integer> deleteProduct(Context context, final FixedFinanceProduct product) {
        return VersionedRows.write(versionProvider, context, VersionedRows.userIdOf(context, product), new VersionedRows.Write() {
            @Override
            public int write(DBHelper helper, long version, Date writeDate) throws SQLException {
                // Operation type 2 marks the product row deleted. The row stays in the table with
                // the new version.
                int count = VersionedRows.save(helper.getFixedFinanceProductDao(), product, version, 2, writeDate);
                Remind remind = product.getRemind();
                // A remind that is already deleted is left alone, so its version and time are not
                // rewritten.
                if (remind != null && remind.getOperationType() != 2) {
                    remind.setOperationType(2);
                    remind.setVersion(version);
                    remind.setUpdateTime(writeDate);
                    count += helper.getRemindDao().update(remind);
                }
                Dao<UserCharge, String> chargeDao = helper.getUserChargeDao();
                // productCharges is called directly on this helper, so the charges are read inside
                // the write rather than through another Single.
                for (UserCharge charge : productCharges(helper, product.getProductId())) {
                    charge.setOperationType(2);
                    charge.setVersion(version);
                    charge.setUpdateTime(writeDate);
                    count += chargeDao.update(charge);
                }
                // The count sums the rows changed for the product, its remind and its charges.
                return count;
            }
        });
    }

    /**
     * The product's live charges that are not transfers, such as interest.
     */
    @Override
    public Single<List<UserCharge>> listIncome(Context context, FixedFinanceProduct product) {
        return filter(context, product, false);
    }

    /**
     * The interest the product has earned by today on its money.
     */
    @Override
    public Single<Double> getYield(Context context, FixedFinanceProduct product) {
        // The yield is computed when getYield is called, not when the Single is subscribed, so the
        // day count is fixed at call time.
        return Single.just(yield(product));
    }

    /**
     * {money, interest by today, money + interest}.
     */
    @Override
    public Single<double[]> getYieldArray(Context context, FixedFinanceProduct product) {
        // Example: money 1000 and a yield of 12.5 give {1000, 12.5, 1012.5}.
        double yield = yield(product);
        return Single.just(new double[]{product.getMoney(), yield, product.getMoney() + yield});
    }

    /**
     * The product's live transfers on its own account.
     */
    @Override
    public Single<List<UserCharge>> listPayments(Context context, FixedFinanceProduct product) {
        return filter(context, product, true);
    }

    /**
     * The amounts of listPayments, negative for money taken out.
     */
    @Override
    public Single<List<Double>> listAmounts(Context context, FixedFinanceProduct product) {
        return listPayments(context, product).map(new Function<List<UserCharge>, List<Double>>() {
            @Override
            public List<Double> apply(List<UserCharge> charges) {
                List<Double> amounts = new ArrayList<>(charges.size());
                for (UserCharge charge : charges) {
                    // Bill "4" moves money out, so its amount is negated. Example: a transfer in
                    // of 1000 and a transfer out of 200 give [1000, -200].
                    amounts.add("4".equals(charge.getBillId()) ? -charge.getMoney() : charge.getMoney());
                }
                return amounts;
            }
        });
    }

    /**
     * The money in the product's account: its transfers in less its transfers out.
     */
    @Override
    public Single<Double> getTotal(Context context, FixedFinanceProduct product) {
        return listAmounts(context, product).map(new Function<List<Double>, Double>() {
            @Override
            public Double apply(List<Double> amounts) {
                // No transfers give a total of 0. Continuing the example above, the total is 800.
                double total = 0;
                for (double amount : amounts) {
                    total += amount;
                }
                return total;
            }
        });
    }

    /**
     * The number of the product's live charges.
     */
    @Override
    public Single<Integer> getCount(Context context, FixedFinanceProduct product) {
        return charges(context, product.getProductId()).map(new Function<List<UserCharge>, Integer>() {
            @Override
            public Integer apply(List<UserCharge> charges) {
                return charges.size();
            }
        });
    }

    @Override
    public Single<Double> getRate(Context context, FixedFinanceProduct product) {
        // The rate is returned as stored, per the period of its rate type, with no conversion.
        return Single.just(product.getRate());
    }

    /**
     * The shared save used by saveProduct (operation type 0) and updateProduct (operation type 1).
     */
    private Single<Integer> write(Context context, final FixedFinanceProduct product, final int operationType) {
        return VersionedRows.write(versionProvider, context, VersionedRows.userIdOf(context, product), new VersionedRows.Write() {
            @Override
            public int write(DBHelper helper, long version, Date writeDate) throws SQLException {
                return VersionedRows.save(helper.getFixedFinanceProductDao(), product, version, operationType, writeDate);
            }
        });
    }

    /**
     * Saves the charges that are given (a null one is skipped) as the product's, with cid product
     * id + "_" + num, and saves the product, new or stored.
     */
    private Single<Integer> settle(Context context, final FixedFinanceProduct product, final int num, final UserCharge... charges) {
        // The user id is resolved once, used for the write and stamped on every charge.
        final String userId = VersionedRows.userIdOf(context, product);
        return VersionedRows.write(versionProvider, context, userId, new VersionedRows.Write() {
            @Override
            public int write(DBHelper helper, long version, Date writeDate) throws SQLException {
                Dao<FixedFinanceProduct, String> dao = helper.getFixedFinanceProductDao();
                // The product is saved first: as an update (1) if its id is already stored,
                // otherwise as an insert (0).
                int count = VersionedRows.save(dao, product, version, dao.idExists(product.getProductId()) ? 1 : 0, writeDate);
                Dao<UserCharge, String> chargeDao = helper.getUserChargeDao();
                for (UserCharge charge : charges) {
                    if (charge == null) {
                        continue;
                    }
                    // Whether the charge is stored is checked before any field is changed. This
                    // decides its operation type and whether it gets an add date.
                    boolean stored = chargeDao.idExists(charge.getChargeId());
                    charge.setUserId(userId);
                    charge.setType(7);
                    // Any earlier cid is replaced. Example: product "p9" with num 2 gives "p9_2".
                    charge.setTypeId(product.getProductId() + "_" + num);
                    charge.setVersion(version);
                    charge.setUpdateTime(writeDate);
                    charge.setOperationType(stored ? 1 : 0);
                    if (!stored) {
                        // Only new charges get a client add date, so stored charges keep the date
                        // they were added with.
                        charge.setClientAddDate(writeDate);
                    }
                    // createOrUpdate inserts or updates by charge id, and the number of lines it
                    // changed is added to the count.
                    count += chargeDao.createOrUpdate(charge).getNumLinesChanged();
                }
                return count;
            }
        });
    }

    /**
     * Defers productCharges until subscription, using the application context.
     */
    private Single<List<UserCharge>> charges(Context context, final String productId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<UserCharge>>() {
            @Override
            public void subscribe(SingleEmitter<List<UserCharge>> emitter) throws Exception {
                emitter.onSuccess(productCharges(DBHelper.getInstance(appContext), productId));
            }
        });
    }

    /**
     * With transfers, the product's transfers on its own account; else its charges that are not
     * transfers.
     */
    private Single<List<UserCharge>> filter(Context context, final FixedFinanceProduct product, final boolean transfers) {
        final Context appContext = context.getApplicationContext();
        return charges(appContext, product.getProductId()).map(new Function<List<UserCharge>, List<UserCharge>>() {
            @Override
            public List<UserCharge> apply(List<UserCharge> charges) throws Exception {
                Dao<FixedFinanceProduct, String> dao = DBHelper.getInstance(appContext).getFixedFinanceProductDao();
                // The product's own fund account id, read through the DAO's column mapping.
                Object ownFundId = VersionedRows.get(dao, product, FixedFinanceProduct.C_THIS_FUND_ID);
                List<UserCharge> result = new ArrayList<>();
                for (UserCharge charge : charges) {
                    // Bills 3 and 4 are the transfers in and out.
                    boolean transfer = "3".equals(charge.getBillId()) || "4".equals(charge.getBillId());
                    // With transfers true, only transfers whose fund account id equals the
                    // product's own are kept. With false, every non-transfer is kept whatever its
                    // account. Transfers on other accounts appear in neither list.
                    if (transfers ? transfer && charge.getFundAccount() != null
                            && charge.getFundAccount().getFundId().equals(ownFundId) : !transfer) {
                        result.add(charge);
                    }
                }
                return result;
            }
        });
    }

    private static List<UserCharge> productCharges(DBHelper helper, String productId) throws SQLException {
        // The LIKE is a prefix match on productId. and(3) joins charge type 7, the prefix and the
        // not-deleted check. Results come in ascending bill date.
        return helper.getUserChargeDao().queryBuilder().orderBy(UserCharge.C_BILL_DATE, true).where()
                .eq(UserCharge.C_CHARGE_TYPE, 7).like(UserCharge.C_TYPE_ID, productId + "%")
                .ne(UserCharge.C_OPERATOR_TYPE, 2).and(3).query();
    }

    /**
     * Money * rate / 100 a rate period (a year of 365 days, a month of 30 or a day), pro rata over
     * the whole days since the start date.
     */
    private static double yield(FixedFinanceProduct product) {
        // With no start date there is no interest.
        if (product.getStartDate() == null) {
            return 0;
        }
        // Integer division counts whole elapsed days. A start date in the future gives a negative
        // count, which is clamped to 0 below.
        long days = (System.currentTimeMillis() - product.getStartDate().getTime()) / (24L * 60 * 60 * 1000);
        // Rate type 1 uses 30 days and 2 uses 1 day. Any other value, including 0, uses 365.
        int rateDays = product.getRateType() == 1 ? 30 : product.getRateType() == 2 ? 1 : 365;
        // Example: money 10000, rate 3.65, rate type 0 and 100 days give 10000 * 3.65 / 100 = 365
        // a year, times 100 / 365 = 100.
        return product.getMoney() * product.getRate() / 100 * Math.max(0, days) / rateDays;
    }
}
