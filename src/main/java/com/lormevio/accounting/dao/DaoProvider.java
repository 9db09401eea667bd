/*
 * Hands out one shared instance of each storage interface, building each one on first request.
 * Every getter null-tests a volatile field without locking, then locks INSTANCE and tests again
 * before constructing, so concurrent first calls still create only one object. Most
 * implementations receive the Database from getDatabase, so that is built first. getDataSync also
 * pulls in getUserDao, and getCreditExtraDao pulls in getDataSync, with these nested calls
 * re-entering the same lock. No method here clears a field once it is set.
 */
package com.lormevio.accounting.dao;

import com.lormevio.accounting.charge.AnalyticsImpl;
import com.lormevio.accounting.charge.AutoConfigDaoImpl;
import com.lormevio.accounting.charge.BackupImpl;
import com.lormevio.accounting.charge.BalanceSynchronizer;
import com.lormevio.accounting.charge.BooksTypeDaoImpl;
import com.lormevio.accounting.charge.BudgetDaoImpl;
import com.lormevio.accounting.charge.ChargeBillTypes;
import com.lormevio.accounting.charge.ChargeRepositoryImpl;
import com.lormevio.accounting.charge.ConfigStoreImpl;
import com.lormevio.accounting.charge.CreditExtraDaoImpl;
import com.lormevio.accounting.charge.CreditRepaymentDaoImpl;
import com.lormevio.accounting.charge.DatabaseImpl;
import com.lormevio.accounting.charge.ExportImpl;
import com.lormevio.accounting.charge.ExpenseChargeStore;
import com.lormevio.accounting.charge.ExpenseProjectStore;
import com.lormevio.accounting.charge.FixedFinanceProductDaoImpl;
import com.lormevio.accounting.charge.FundAccountService;
import com.lormevio.accounting.charge.FundBillTypeDaoImpl;
import com.lormevio.accounting.charge.ImageRepository;
import com.lormevio.accounting.charge.ImporterImpl;
import com.lormevio.accounting.charge.LoanOwedRepository;
import com.lormevio.accounting.charge.MemberChargeRepository;
import com.lormevio.accounting.charge.MigrationImpl;
import com.lormevio.accounting.charge.RestoreImpl;
import com.lormevio.accounting.charge.SequencerImpl;
import com.lormevio.accounting.charge.UserDaoImpl;
import com.lormevio.accounting.charge.UserExtraDaoImpl;
import com.lormevio.accounting.charge.UserImagesDaoImpl;
import com.lormevio.accounting.charge.WishChargeDaoImpl;
import com.lormevio.accounting.charge.WishDaoImpl;

/**
 * 懒加载创建并持有各DAO单例
 */
public class DaoProvider {

    /**
     * Created when the class initializes and also used as the monitor every getter locks, so all
     * lazy creation in this class runs on one lock.
     */
    private static final DaoProvider INSTANCE = new DaoProvider();

    /**
     * Each field is volatile so the unlocked null check cannot see a reference before the
     * constructor's writes are visible. Without this, double-checked locking could hand out a
     * partly built object. database is the store that most other implementations receive.
     */
    private volatile Database database;
    private volatile FundAccountDao fundAccountDao;
    private volatile ConfigStore configStore;
    private volatile ChargeRepository dataSync;
    private volatile UserDao userDao;
    private volatile AutoConfigDao autoConfigDao;
    private volatile BudgetDao budgetDao;
    private volatile BooksTypeDao booksTypeDao;
    private volatile Sequencer sequencer;
    private volatile MemberChargeDao chargeSync;
    private volatile Migration migration;
    private volatile CreditExtraDao creditExtraDao;
    private volatile LoanOwedDao reportQuery;
    private volatile UserExtraDao userExtraDao;
    private volatile Backup backup;
    private volatile CreditRepaymentDao creditRepaymentDao;
    private volatile Restore restore;
    private volatile Analytics analytics;
    private volatile Export export;
    private volatile Importer importer;
    private volatile WishDao wishDao;
    private volatile WishChargeDao wishChargeDao;
    private volatile ChargeBillTypeDao scheduler;
    private volatile FixedFinanceProductDao fixedFinanceProductDao;
    private volatile BalanceSync sync;
    private volatile FundBillTypeDao fundBillTypeDao;
    private volatile ExpenseProjectDao expenseProjectDao;
    private volatile ExpenseChargeDao expenseChargeDao;
    /**
     * Declared as the concrete UserImagesDaoImpl, while getUserImagesDao returns it as
     * UserImagesDao.
     */
    private volatile UserImagesDaoImpl userImagesDao;
    private volatile ImageDao ledger;

    /**
     * Private, so INSTANCE is the only provider and each cached field is filled at most once.
     */
    private DaoProvider() {

    }

    /**
     * Needs no locking, because INSTANCE is final and set during class initialization.
     */
    public static DaoProvider getInstance() {
        return INSTANCE;
    }

    public Database getDatabase() {
        // Fast path: once the field is set, later calls return it without taking the lock.
        if (database == null) {
            // Because every getter locks INSTANCE, a slow constructor delays the first creation of
            // other stores. Reads of stores already built take the unlocked path above and are
            // unaffected.
            synchronized (INSTANCE) {
                // Re-checked under the lock because another thread may have finished creating the
                // object between the first check and this point. Dropping this check could build
                // two instances.
                if (database == null) {
                    // If a constructor throws, the field stays null and the next call tries again.
                    database = new DatabaseImpl();
                }
            }
        }
        return database;
    }

    /**
     * The nested getDatabase call runs while this thread already holds the INSTANCE monitor.
     * Java's synchronized is reentrant, so it does not block.
     */
    public FundAccountDao getFundAccountDao() {
        if (fundAccountDao == null) {
            synchronized (INSTANCE) {
                if (fundAccountDao == null) {
                    fundAccountDao = new FundAccountService(getDatabase());
                }
            }
        }
        return fundAccountDao;
    }

    /**
     * Built with no arguments, so it does not force the Database into existence. The same holds
     * for getUserExtraDao, getBackup and getLedger.
     */
    public ConfigStore getConfigStore() {
        if (configStore == null) {
            synchronized (INSTANCE) {
                if (configStore == null) {
                    configStore = new ConfigStoreImpl();
                }
            }
        }
        return configStore;
    }

    /**
     * Depends on two other getters. Arguments are evaluated left to right, so on a fresh provider
     * getDatabase creates DatabaseImpl first. getUserDao then builds UserDaoImpl with that same
     * Database, and ChargeRepositoryImpl receives both, all under the INSTANCE lock.
     */
    public ChargeRepository getDataSync() {
        if (dataSync == null) {
            synchronized (INSTANCE) {
                if (dataSync == null) {
                    dataSync = new ChargeRepositoryImpl(getDatabase(), getUserDao());
                }
            }
        }
        return dataSync;
    }

    /**
     * The object returned here is the one passed into ChargeRepositoryImpl, so callers and that
     * repository share a single UserDao.
     */
    public UserDao getUserDao() {
        if (userDao == null) {
            synchronized (INSTANCE) {
                if (userDao == null) {
                    userDao = new UserDaoImpl(getDatabase());
                }
            }
        }
        return userDao;
    }

    public AutoConfigDao getAutoConfigDao() {
        if (autoConfigDao == null) {
            synchronized (INSTANCE) {
                if (autoConfigDao == null) {
                    autoConfigDao = new AutoConfigDaoImpl(getDatabase());
                }
            }
        }
        return autoConfigDao;
    }

    public BudgetDao getBudgetDao() {
        if (budgetDao == null) {
            synchronized (INSTANCE) {
                if (budgetDao == null) {
                    budgetDao = new BudgetDaoImpl(getDatabase());
                }
            }
        }
        return budgetDao;
    }

    public BooksTypeDao getBooksTypeDao() {
        if (booksTypeDao == null) {
            synchronized (INSTANCE) {
                if (booksTypeDao == null) {
                    booksTypeDao = new BooksTypeDaoImpl(getDatabase());
                }
            }
        }
        return booksTypeDao;
    }

    public Sequencer getSequencer() {
        if (sequencer == null) {
            synchronized (INSTANCE) {
                if (sequencer == null) {
                    sequencer = new SequencerImpl(getDatabase());
                }
            }
        }
        return sequencer;
    }

    public MemberChargeDao getChargeSync() {
        if (chargeSync == null) {
            synchronized (INSTANCE) {
                if (chargeSync == null) {
                    chargeSync = new MemberChargeRepository(getDatabase());
                }
            }
        }
        return chargeSync;
    }

    public Migration getMigration() {
        if (migration == null) {
            synchronized (INSTANCE) {
                if (migration == null) {
                    migration = new MigrationImpl(getDatabase());
                }
            }
        }
        return migration;
    }

    /**
     * The deepest chain in this class: a first call on a fresh provider can create four objects in
     * order. These are DatabaseImpl, UserDaoImpl, ChargeRepositoryImpl and then
     * CreditExtraDaoImpl. That last one gets the same ChargeRepository that getDataSync returns.
     */
    public CreditExtraDao getCreditExtraDao() {
        if (creditExtraDao == null) {
            synchronized (INSTANCE) {
                if (creditExtraDao == null) {
                    creditExtraDao = new CreditExtraDaoImpl(getDatabase(), getDataSync());
                }
            }
        }
        return creditExtraDao;
    }

    public LoanOwedDao getReportQuery() {
        if (reportQuery == null) {
            synchronized (INSTANCE) {
                if (reportQuery == null) {
                    reportQuery = new LoanOwedRepository(getDatabase());
                }
            }
        }
        return reportQuery;
    }

    /**
     * Takes no Database argument, unlike most getters.
     */
    public UserExtraDao getUserExtraDao() {
        if (userExtraDao == null) {
            synchronized (INSTANCE) {
                if (userExtraDao == null) {
                    userExtraDao = new UserExtraDaoImpl();
                }
            }
        }
        return userExtraDao;
    }


    /**
     * BackupImpl is built without the Database, whereas getRestore below passes it in.
     */
    public Backup getBackup() {
        if (backup == null) {
            synchronized (INSTANCE) {
                if (backup == null) {
                    backup = new BackupImpl();
                }
            }
        }
        return backup;
    }

    public CreditRepaymentDao getCreditRepaymentDao() {
        if (creditRepaymentDao == null) {
            synchronized (INSTANCE) {
                if (creditRepaymentDao == null) {
                    creditRepaymentDao = new CreditRepaymentDaoImpl(getDatabase());
                }
            }
        }
        return creditRepaymentDao;
    }

    /**
     * RestoreImpl receives the shared Database, so calling this first also creates the Database.
     */
    public Restore getRestore() {
        if (restore == null) {
            synchronized (INSTANCE) {
                if (restore == null) {
                    restore = new RestoreImpl(getDatabase());
                }
            }
        }
        return restore;
    }

    public Analytics getAnalytics() {
        if (analytics == null) {
            synchronized (INSTANCE) {
                if (analytics == null) {
                    analytics = new AnalyticsImpl(getDatabase());
                }
            }
        }
        return analytics;
    }

    public Export getExport() {
        if (export == null) {
            synchronized (INSTANCE) {
                if (export == null) {
                    export = new ExportImpl(getDatabase());
                }
            }
        }
        return export;
    }

    public Importer getImporter() {
        if (importer == null) {
            synchronized (INSTANCE) {
                if (importer == null) {
                    importer = new ImporterImpl(getDatabase());
                }
            }
        }
        return importer;
    }

    public WishDao getWishDao() {
        if (wishDao == null) {
            synchronized (INSTANCE) {
                if (wishDao == null) {
                    wishDao = new WishDaoImpl(getDatabase());
                }
            }
        }
        return wishDao;
    }

    public WishChargeDao getWishChargeDao() {
        if (wishChargeDao == null) {
            synchronized (INSTANCE) {
                if (wishChargeDao == null) {
                    wishChargeDao = new WishChargeDaoImpl(getDatabase());
                }
            }
        }
        return wishChargeDao;
    }

    public ChargeBillTypeDao getScheduler() {
        if (scheduler == null) {
            synchronized (INSTANCE) {
                if (scheduler == null) {
                    scheduler = new ChargeBillTypes(getDatabase());
                }
            }
        }
        return scheduler;
    }

    public FixedFinanceProductDao getFixedFinanceProductDao() {
        if (fixedFinanceProductDao == null) {
            synchronized (INSTANCE) {
                if (fixedFinanceProductDao == null) {
                    fixedFinanceProductDao = new FixedFinanceProductDaoImpl(getDatabase());
                }
            }
        }
        return fixedFinanceProductDao;
    }

    public BalanceSync getSync() {
        if (sync == null) {
            synchronized (INSTANCE) {
                if (sync == null) {
                    sync = new BalanceSynchronizer(getDatabase());
                }
            }
        }
        return sync;
    }

    public FundBillTypeDao getFundBillTypeDao() {
        if (fundBillTypeDao == null) {
            synchronized (INSTANCE) {
                if (fundBillTypeDao == null) {
                    fundBillTypeDao = new FundBillTypeDaoImpl(getDatabase());
                }
            }
        }
        return fundBillTypeDao;
    }

    public ExpenseProjectDao getExpenseProjectDao() {
        if (expenseProjectDao == null) {
            synchronized (INSTANCE) {
                if (expenseProjectDao == null) {
                    expenseProjectDao = new ExpenseProjectStore(getDatabase());
                }
            }
        }
        return expenseProjectDao;
    }

    public ExpenseChargeDao getExpenseChargeDao() {
        if (expenseChargeDao == null) {
            synchronized (INSTANCE) {
                if (expenseChargeDao == null) {
                    expenseChargeDao = new ExpenseChargeStore(getDatabase());
                }
            }
        }
        return expenseChargeDao;
    }

    /**
     * Returns the concrete UserImagesDaoImpl through the UserImagesDao interface type.
     */
    public UserImagesDao getUserImagesDao() {
        if (userImagesDao == null) {
            synchronized (INSTANCE) {
                if (userImagesDao == null) {
                    userImagesDao = new UserImagesDaoImpl(getDatabase());
                }
            }
        }
        return userImagesDao;
    }

    /**
     * ImageRepository is built without the Database, so this getter never triggers getDatabase.
     */
    public ImageDao getLedger() {
        if (ledger == null) {
            synchronized (INSTANCE) {
                if (ledger == null) {
                    ledger = new ImageRepository();
                }
            }
        }
        return ledger;
    }

}
