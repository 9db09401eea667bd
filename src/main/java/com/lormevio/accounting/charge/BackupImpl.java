/*
 * Implements the Backup interface with no members of its own.
 */
package com.lormevio.accounting.charge;

import com.lormevio.accounting.dao.Backup;

public class BackupImpl implements Backup {
}
