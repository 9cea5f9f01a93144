/*
 * Kai-specific SQLBean that hands its configuration map unchanged to SQLBean.
 */
package de.ixnovo.Kai.server;

import de.ixnovo.spring.server.SQLBean;

import java.util.Map;

public class KaiSQLBean extends SQLBean {

    public KaiSQLBean(Map map) {
        super(map);
    }
}
