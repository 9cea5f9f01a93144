# Versioned script as AbstractSql.checkDBVersion reads it (test)
1:CREATE TABLE btfsystem (dbversion int, lizenz clob)
1:Derby=CREATE TABLE probe (mandant varchar(3), name varchar(20), menge decimal(14,2), BUSINESS KEY (mandant, name))
1:DEFAULT=CREATE TABLE probe (mandant varchar(3), name varchar(20), menge decimal(14,2))
1:RESETDEFAULT
1:SETVERSION=2
2:INSERT INTO probe (mandant, name, menge) VALUES ('001', 'alt', 1)
3:INSERT INTO probe (mandant, name, menge) VALUES ('001', 'neu', 12.5)
3:INSERT INTO probe (mandant, name, menge) VALUES ('002', 'neu', 7)
