/*
 * Holds one EmployeesDao per session, built from a clone of the master's configuration, so each
 * session keeps its own identity scope and cache.
 */
package com.pelnotor.webhr.kiosk.timeclock.database;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * {@inheritDoc}
 *
 * @see org.greenrobot.greendao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig employeesDaoConfig;

    private final EmployeesDao employeesDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // daoConfigMap must hold EmployeesDao's config, as DaoMaster registers it; cloning keeps
        // this session's scope out of the master's map.
        employeesDaoConfig = daoConfigMap.get(EmployeesDao.class).clone();
        employeesDaoConfig.initIdentityScope(type);

        employeesDao = new EmployeesDao(employeesDaoConfig, this);

        // Lets session-wide calls on Employees objects reach this DAO.
        registerDao(Employees.class, employeesDao);
    }

    public EmployeesDao getEmployeesDao() {
        return employeesDao;
    }
}
