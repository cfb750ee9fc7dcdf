/*
 * Wraps the Hibernate SessionFactory so that each call works in the session bound to the current
 * transaction; getCurrentSession depends on the class-level @Transactional having one open.
 */
package com.melnelor.bdf.base.data;

import java.io.Serializable;
import java.util.List;

import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Hibernate 数据访问: 每个方法加入调用方的事务, 没有事务时自开一个
 */
@Repository
@Transactional
public class HibernateDao {

	@Autowired
	private SessionFactory sessionFactory;

	public Serializable save(Object entity) {
		return sessionFactory.getCurrentSession().save(entity);
	}

	public <T> T get(Class<T> type, Serializable id) {
		return sessionFactory.getCurrentSession().get(type, id);
	}

	/**
	 * HQL 查询, 参数依次绑定到 ?1, ?2 ...
	 */
	public List<?> find(String hql, Object... params) {
		Query<?> query = sessionFactory.getCurrentSession().createQuery(hql);
		for (int i = 0; i < params.length; i++) {
			// Hibernate positional parameters start at 1, so params[0] binds ?1. For example,
			// find(hql, a, b) sets ?1=a and ?2=b, so the count of params must match the
			// placeholders.
			query.setParameter(i + 1, params[i]);
		}
		return query.list();
	}
}
