/*
 * Writes the local tables into one JSON sync file and reads the tables of a server answer back as
 * entity objects. It uses jsoniter with the app's config and a shared extension that gives Date
 * columns their text formats. A writer opened with read false starts the object at once; each
 * write method appends one named field through nextField, which places the commas. finish ends the
 * object and closes the file, and the file is not a complete JSON object before that. A reader
 * parses the whole file into root up front, and each read method decodes one table into a list.
 */
package com.lormevio.accounting.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.jsoniter.JsonIterator;
import com.jsoniter.ValueType;
import com.jsoniter.any.Any;
import com.jsoniter.output.JsonStream;
import com.jsoniter.spi.Binding;
import com.jsoniter.spi.ClassDescriptor;
import com.jsoniter.spi.Decoder;
import com.jsoniter.spi.EmptyExtension;
import com.jsoniter.spi.Encoder;
import com.jsoniter.spi.JsoniterSpi;
import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.ExpenseCharge;
import com.lormevio.accounting.db.ExpenseProject;
import com.lormevio.accounting.db.FixedFinanceProduct;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.FundBillType;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.MemberCharge;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.ShareBooks;
import com.lormevio.accounting.db.ShareBooksFriendsMark;
import com.lormevio.accounting.db.ShareBooksMember;
import com.lormevio.accounting.db.TransferCycle;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBill;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.db.UserImages;
import com.lormevio.accounting.db.Wish;
import com.lormevio.accounting.db.WishCharge;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.util.MoneyUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * The sync file that goes to the server and comes back from it: one JSON object holding "code",
 * "desc", "syncversion" (the server's data version, in its answer) and, under each table's name
 * (bk_user_charge ...), the array of that table's rows, each keyed by the entity's column names.
 * Opened for writing it takes the tables one after the other until finish(); opened for reading
 * it hands out any table in any order, an absent table as no rows.
 */
public class SyncFileWriter {

    static {
        // The extension is registered once, when the class loads and before any row is encoded or
        // decoded, so every entity descriptor built later passes through EntityJsonExtension.
        JsoniterSpi.registerExtension(new EntityJsonExtension());
    }

    /**
     * Set only in write mode, and set back to null by finish or close.
     */
    private JsonStream stream;
    /**
     * Stays true until the first field is written; nextField uses it to put a comma before every
     * later field.
     */
    private boolean empty = true;
    /**
     * Set only in read mode, and always a JSON object once parse has returned.
     */
    private Any root;

    public SyncFileWriter(File file, boolean read) throws IOException {
        // The read flag picks one mode for the object's whole life: read methods need root, write
        // methods need stream, and the other field stays null.
        if (read) {
            root = parse(new FileInputStream(file));
        } else {
            // Output goes through a 4096-byte buffer. The opening brace is written at once so
            // every later field can follow it.
            stream = new JsonStream(new FileOutputStream(file), 4096);
            stream.writeObjectStart();
        }
    }

    /**
     * Reads tables in the sync file's form from a stream, which is closed.
     */
    public SyncFileWriter(InputStream in) throws IOException {
        // Only the read methods work on an object built this way, since stream stays null.
        root = parse(in);
    }

    private static Any parse(InputStream in) throws IOException {
        Any root;
        try {
            // The whole input is read and parsed at once, so a large file is held in memory in
            // full. The finally block closes the stream even when reading or parsing throws.
            root = JsonIterator.deserialize(MoneyUtils.readStream(in));
        } finally {
            in.close();
        }
        // Rejecting any other top-level value, such as an array or a number, lets the read methods
        // call root.get on an object without further checks.
        if (root.valueType() != ValueType.OBJECT) {
            throw new IOException("not a sync file");
        }
        return root;
    }

    public void writeCode(int code) throws IOException {
        // Like every field, code is placed after whatever was written before it, so the order of
        // write calls becomes the order of keys in the file.
        nextField("code");
        stream.writeVal(code);
    }

    public void writeUsers(List<User> users) throws IOException {
        writeTable(User.class, users);
    }

    public void writeScheduler(List<UserBillType> billTypes) throws IOException {
        writeTable(UserBillType.class, billTypes);
    }

    public void writeFundAccounts(List<FundAccount> accounts) throws IOException {
        writeTable(FundAccount.class, accounts);
    }

    public void writeDataSync(List<UserCharge> charges) throws IOException {
        writeTable(UserCharge.class, charges);
    }

    public void writeAutoConfig(List<AutoConfig> configs) throws IOException {
        writeTable(AutoConfig.class, configs);
    }

    public void writeBudgets(List<Budget> budgets) throws IOException {
        writeTable(Budget.class, budgets);
    }

    public void writeBooksType(List<BooksType> books) throws IOException {
        writeTable(BooksType.class, books);
    }

    public void writeSequencer(List<Member> members) throws IOException {
        writeTable(Member.class, members);
    }

    public void writeChargeSync(List<MemberCharge> memberCharges) throws IOException {
        writeTable(MemberCharge.class, memberCharges);
    }

    public void writeMigration(List<Remind> reminds) throws IOException {
        writeTable(Remind.class, reminds);
    }

    public void writeCreditExtra(List<CreditExtra> credits) throws IOException {
        writeTable(CreditExtra.class, credits);
    }

    public void writeReportQuery(List<LoanOwed> loans) throws IOException {
        writeTable(LoanOwed.class, loans);
    }

    public void writeCreditRepayment(List<CreditRepayment> repayments) throws IOException {
        writeTable(CreditRepayment.class, repayments);
    }

    public void writeRestore(List<TransferCycle> cycles) throws IOException {
        writeTable(TransferCycle.class, cycles);
    }

    public void writeAnalytics(List<ShareBooks> shareBooks) throws IOException {
        writeTable(ShareBooks.class, shareBooks);
    }

    public void writeImporter(List<ShareBooksFriendsMark> marks) throws IOException {
        writeTable(ShareBooksFriendsMark.class, marks);
    }

    public void writeWishes(List<Wish> wishes) throws IOException {
        writeTable(Wish.class, wishes);
    }

    public void writeWishCharges(List<WishCharge> wishCharges) throws IOException {
        writeTable(WishCharge.class, wishCharges);
    }

    public void writeSync(List<UserBill> userBills) throws IOException {
        writeTable(UserBill.class, userBills);
    }

    public void writeFixedFinanceProducts(List<FixedFinanceProduct> products) throws IOException {
        writeTable(FixedFinanceProduct.class, products);
    }

    public void writeFundBillTypes(List<FundBillType> fundBillTypes) throws IOException {
        writeTable(FundBillType.class, fundBillTypes);
    }

    public void writeExpenseCharges(List<ExpenseCharge> expenseCharges) throws IOException {
        writeTable(ExpenseCharge.class, expenseCharges);
    }

    public void writeExpenseProjects(List<ExpenseProject> projects) throws IOException {
        writeTable(ExpenseProject.class, projects);
    }

    public void writeUserImages(List<UserImages> images) throws IOException {
        writeTable(UserImages.class, images);
    }

    /**
     * Closes the object and the file. Does nothing once the file is closed.
     */
    public void finish() throws IOException {
        if (stream != null) {
            stream.writeObjectEnd();
            stream.close();
            // Clearing stream makes a later write call fail on null rather than write past the
            // closing brace.
            stream = null;
        }
    }

    /**
     * Closes the file without finishing it, so what was written stays incomplete.
     */
    public void close() {
        if (stream != null) {
            try {
                // An error while closing is dropped, so close never throws and can run in cleanup
                // after a failed write.
                stream.close();
            } catch (IOException ignored) {
            }
            stream = null;
        }
    }

    public int readCode() {
        return root.toInt("code");
    }

    public String readDesc() {
        // A missing desc, a JSON null or a value that is not a string all give an empty string
        // rather than failing.
        Any desc = root.get("desc");
        return desc.valueType() == ValueType.STRING ? desc.toString() : "";
    }

    public long readServerVersion() {
        return root.toLong("syncversion");
    }

    public Iterator<User> readUsers() {
        return readTable(User.class);
    }

    public Iterator<UserBillType> readScheduler() {
        return readTable(UserBillType.class);
    }

    public Iterator<BooksType> readBooksType() {
        return readTable(BooksType.class);
    }

    public Iterator<FundAccount> readFundAccounts() {
        return readTable(FundAccount.class);
    }

    public Iterator<AutoConfig> readAutoConfig() {
        return readTable(AutoConfig.class);
    }

    public Iterator<Budget> readBudgets() {
        return readTable(Budget.class);
    }

    public Iterator<Member> readSequencer() {
        return readTable(Member.class);
    }

    public Iterator<Remind> readMigration() {
        return readTable(Remind.class);
    }

    public Iterator<CreditExtra> readCreditExtra() {
        return readTable(CreditExtra.class);
    }

    public Iterator<LoanOwed> readReportQuery() {
        return readTable(LoanOwed.class);
    }

    public Iterator<CreditRepayment> readCreditRepayment() {
        return readTable(CreditRepayment.class);
    }

    public Iterator<TransferCycle> readRestore() {
        return readTable(TransferCycle.class);
    }

    public Iterator<ShareBooksFriendsMark> readImporter() {
        return readTable(ShareBooksFriendsMark.class);
    }

    public Iterator<ShareBooks> readAnalytics() {
        return readTable(ShareBooks.class);
    }

    /**
     * The members of the share books, which only the server sends.
     */
    public Iterator<ShareBooksMember> readAnalyticsDetails() {
        return readTable(ShareBooksMember.class);
    }

    public Iterator<Wish> readWishes() {
        return readTable(Wish.class);
    }

    public Iterator<WishCharge> readWishCharges() {
        return readTable(WishCharge.class);
    }

    public Iterator<UserBill> readSync() {
        return readTable(UserBill.class);
    }

    public Iterator<FixedFinanceProduct> readFixedFinanceProducts() {
        return readTable(FixedFinanceProduct.class);
    }

    public Iterator<FundBillType> readFundBillTypes() {
        return readTable(FundBillType.class);
    }

    public Iterator<ExpenseCharge> readExpenseCharges() {
        return readTable(ExpenseCharge.class);
    }

    public Iterator<ExpenseProject> readExpenseProjects() {
        return readTable(ExpenseProject.class);
    }

    public Iterator<UserImages> readUserImages() {
        return readTable(UserImages.class);
    }

    public Iterator<UserCharge> readDataSync() {
        return readTable(UserCharge.class);
    }

    public Iterator<MemberCharge> readChargeSync() {
        return readTable(MemberCharge.class);
    }

    private static String tableName(Class<?> type) {
        // Every type handed to writeTable or readTable must carry @DatabaseTable; otherwise
        // getAnnotation returns null and this line throws NullPointerException.
        return type.getAnnotation(DatabaseTable.class).tableName();
    }

    private void nextField(String name) throws IOException {
        // Example: after writeCode, a table call writes a comma first, giving
        // {"code":1,"bk_user_charge":[...]; the first field gets no comma.
        if (!empty) {
            stream.writeMore();
        }
        empty = false;
        stream.writeObjectField(name);
    }

    private <T> void writeTable(Class<T> type, List<T> rows) throws IOException {
        nextField(tableName(type));
        stream.writeArrayStart();
        // The app's jsoniter config is set only around the row encoding and cleared in finally, so
        // it is not left set after an exception.
        JsoniterSpi.setCurrentConfig(JZApp.getJsoniterConfig());
        try {
            // A null list is written the same as an empty one, as [].
            for (int i = 0; rows != null && i < rows.size(); i++) {
                if (i > 0) {
                    stream.writeMore();
                }
                // Each row is encoded through its class descriptor, so Date fields with a format
                // pass through DateCodec.
                stream.writeVal(rows.get(i));
            }
        } finally {
            JsoniterSpi.clearCurrentConfig();
        }
        stream.writeArrayEnd();
    }

    private <T> Iterator<T> readTable(Class<T> type) {
        List<T> rows = new ArrayList<>();
        Any table = root.get(tableName(type));
        // A table that is absent from the answer, or present as null or as anything but an array,
        // yields an empty iterator rather than an error.
        if (table.valueType() != ValueType.ARRAY) {
            return rows.iterator();
        }
        JsoniterSpi.setCurrentConfig(JZApp.getJsoniterConfig());
        try {
            // Every row is decoded here before the iterator is returned. A malformed row therefore
            // throws from this call rather than during iteration, and the list holds all rows in
            // memory.
            for (Any row : table) {
                rows.add(row.as(type));
            }
        } finally {
            JsoniterSpi.clearCurrentConfig();
        }
        return rows.iterator();
    }

    /**
     * What the entities need of jsoniter 0.9.23: its Config reads the setters while it looks for
     * @JsonWrapper methods, and an encoding descriptor has none, so they are set empty; and each
     * Date column is written and read as text in the format its @DatabaseField gives.
     */
    private static class EntityJsonExtension extends EmptyExtension {

        @Override
        public void updateClassDescriptor(ClassDescriptor desc) {
            if (desc.setters == null) {
                desc.setters = new ArrayList<>();
            }
            // Only bindings backed by a field are checked. A binding that comes from a getter or
            // setter alone has no field and keeps its own codec.
            for (Binding binding : desc.allBindings()) {
                DatabaseField column = binding.field == null ? null : binding.field.getAnnotation(DatabaseField.class);
                // A non-Date column, or a Date column without a format, keeps jsoniter's default
                // encoding.
                if (column != null && binding.field.getType() == Date.class && !column.format().isEmpty()) {
                    // One codec instance both writes and reads the column, so the same pattern is
                    // used in both directions.
                    DateCodec codec = new DateCodec(column.format());
                    binding.encoder = codec;
                    binding.decoder = codec;
                }
            }
        }
    }

    private static class DateCodec implements Encoder, Decoder {
        private final String format;

        DateCodec(String format) {
            this.format = format;
        }

        @Override
        public void encode(Object obj, JsonStream stream) throws IOException {
            // A null date is written as JSON null, not as an empty string.
            if (obj == null) {
                stream.writeNull();
            } else {
                // A new SimpleDateFormat is built on every call because that class keeps mutable
                // state and is not thread-safe. Locale.US keeps digits and names the same whatever
                // the device locale is.
                stream.writeVal(new SimpleDateFormat(format, Locale.US).format((Date) obj));
            }
        }

        @Override
        public Object decode(JsonIterator iter) throws IOException {
            // A JSON null reads as a null string and gives a null Date.
            String text = iter.readString();
            try {
                return text == null ? null : new SimpleDateFormat(format, Locale.US).parse(text);
            } catch (ParseException e) {
                // A string that does not match the pattern fails the whole read with an
                // IOException wrapping the ParseException.
                throw new IOException(e);
            }
        }
    }
}
