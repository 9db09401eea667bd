package com.lormevio.accounting.net.data;

/**
 * A user's extra settings as the server sends them, for UserExtraDao.saveRemoteUserExtra; no
 * first-commit code reads its parts yet.
 */
public class UserExtraResponse {
}
