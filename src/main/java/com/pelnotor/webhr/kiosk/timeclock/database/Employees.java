/*
 * One row of the EMPLOYEES table, mapped column by column by EmployeesDao and read and written
 * through the app's DaoSession.
 */
package com.pelnotor.webhr.kiosk.timeclock.database;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

/** An employee's stored fingerprint template; syncFingerprint is "0" until the server has it, then "1". */
@Entity
public class Employees {

    /**
     * null until the row is inserted; EmployeesDao then sets it to the new row id, the first row
     * getting 1.
     */
    @Id(autoincrement = true)
    private Long id;
    /**
     * A text employee number kept apart from the row key id; the tests store values such as "7"
     * and "101".
     */
    private String employeeId;
    private String employeeName;
    /**
     * The template is held as text, like every column besides the key.
     */
    private String employeeFingerPrint;
    private String syncFingerprint;

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getEmployeeId() {
        return this.employeeId;
    }

    public void setEmployeeId(String employeeId) {
        this.employeeId = employeeId;
    }

    public String getEmployeeName() {
        return this.employeeName;
    }

    public void setEmployeeName(String employeeName) {
        this.employeeName = employeeName;
    }

    public String getEmployeeFingerPrint() {
        return this.employeeFingerPrint;
    }

    public void setEmployeeFingerPrint(String employeeFingerPrint) {
        this.employeeFingerPrint = employeeFingerPrint;
    }

    public String getSyncFingerprint() {
        return this.syncFingerprint;
    }

    public void setSyncFingerprint(String syncFingerprint) {
        this.syncFingerprint = syncFingerprint;
    }
}
