package com.lormevio.accounting.dao;

import io.reactivex.Single;

import android.content.Context;

import com.lormevio.accounting.db.ShareBooksMember;

import java.sql.SQLException;
import java.util.List;

/**
 * The member rows of share books (bk_share_books_member).
 */
public interface Export {

    /**
     * The member's state in the book (0 while in it), -1 when the member has no row.
     */
    Single<Integer> getMemberState(Context context, String booksId, String memberId);

    /**
     * How many members with state 0 the book has.
     */
    Single<Integer> getMemberCount(Context context, String booksId);

    /**
     * The members (state 0) of the book.
     */
    Single<List<ShareBooksMember>> getMembers(Context context, String booksId);

    /**
     * Removes the user's member rows and those of books no longer stored.
     */
    int deleteUserData(Context context, String userId) throws SQLException;
}
