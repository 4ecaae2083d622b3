-- 仿人大金仓（PG 模式，名字小写）的字典：kb 代替 information_schema；数组列 conkey、indkey 每个元素一行
CREATE SCHEMA kb;
CREATE TABLE kb.tables (table_schema VARCHAR, table_name VARCHAR, table_type VARCHAR);
CREATE TABLE kb.views (table_schema VARCHAR, table_name VARCHAR);
CREATE TABLE kb.columns (table_schema VARCHAR, table_name VARCHAR, column_name VARCHAR, ordinal_position INT,
	udt_name VARCHAR, is_nullable VARCHAR, character_maximum_length INT, numeric_precision INT, numeric_scale INT);
CREATE TABLE sys_namespace (oid INT, nspname VARCHAR);
CREATE TABLE sys_class (oid INT, relname VARCHAR, relnamespace INT, relkind CHAR(1), relam INT);
CREATE TABLE sys_am (oid INT, amname VARCHAR);
CREATE TABLE sys_description (objoid INT, objsubid INT, description VARCHAR);
CREATE TABLE sys_constraint (conrelid INT, contype CHAR(1), conkey INT);
CREATE TABLE sys_index (indrelid INT, indexrelid INT, indkey INT, indisunique BOOLEAN, indisprimary BOOLEAN);
CREATE TABLE sys_attribute (attrelid INT, attname VARCHAR, attnum INT);

INSERT INTO kb.tables VALUES ('public', 't_order', 'BASE TABLE'), ('public', 't_customer', 'BASE TABLE'), ('public', 'v_order', 'VIEW'),
	('other', 't_other', 'BASE TABLE'), ('other', 't_order', 'BASE TABLE');
INSERT INTO kb.views VALUES ('public', 'v_order');
INSERT INTO kb.columns VALUES ('public', 't_order', 'id', 1, 'varchar', 'NO', 64, NULL, NULL),
	('public', 't_order', 'customer_id', 2, 'varchar', 'YES', 64, NULL, NULL), ('public', 't_order', 'amount', 3, 'numeric', 'NO', NULL, 12, 2),
	('public', 't_order', 'created', 4, 'timestamp', 'YES', NULL, NULL, NULL), ('public', 't_customer', 'id', 1, 'varchar', 'NO', 64, NULL, NULL),
	('public', 'v_order', 'qty', 1, 'int8', 'YES', NULL, 64, 0), ('other', 't_order', 'id', 1, 'varchar', 'NO', 64, NULL, NULL);
INSERT INTO sys_namespace VALUES (1, 'public'), (2, 'other');
INSERT INTO sys_class VALUES (10, 't_order', 1, 'r', 0), (11, 't_customer', 1, 'r', 0), (12, 'v_order', 1, 'v', 0),
	(20, 'pk_t_order', 1, 'i', 403), (21, 'idx_order_ca', 1, 'i', 403), (30, 't_other', 2, 'r', 0), (31, 't_order', 2, 'r', 0);
INSERT INTO sys_am VALUES (403, 'btree');
INSERT INTO sys_description VALUES (10, 0, '订单'), (10, 3, '金额'), (21, 0, '组合索引');
INSERT INTO sys_constraint VALUES (10, 'p', 1), (10, 'f', 2), (11, 'p', 1), (31, 'p', 1);
INSERT INTO sys_index VALUES (10, 20, 1, TRUE, TRUE), (10, 21, 2, FALSE, FALSE), (10, 21, 3, FALSE, FALSE);
INSERT INTO sys_attribute VALUES (10, 'id', 1), (10, 'customer_id', 2), (10, 'amount', 3), (10, 'created', 4), (11, 'id', 1);
