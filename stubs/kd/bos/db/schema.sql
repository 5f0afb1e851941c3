-- Stand-in for the host platform's API (kd.bos.db.DB, its database): just the tables and columns that
-- the library's own SQL names, created in the in-memory H2 database.
CREATE TABLE t_cad_costobject (fid BIGINT PRIMARY KEY, fcostcenterid BIGINT DEFAULT 0,
    fcalckeycolid BIGINT DEFAULT 0, fkeycolfield VARCHAR(2000), fnoupdatecostfields VARCHAR(2000));
CREATE TABLE t_aca_ewipentersubentry (fdetailid BIGINT PRIMARY KEY, fcalckeycolid BIGINT DEFAULT 0);
CREATE TABLE t_aca_wipcostinitsubentry (fdetailid BIGINT PRIMARY KEY, fcalckeycolid BIGINT DEFAULT 0);
CREATE TABLE t_aca_wipadjustbilldetail (fdetailid BIGINT PRIMARY KEY, fcalckeycolid BIGINT DEFAULT 0);
CREATE TABLE t_sca_halfprdstructure (fid BIGINT PRIMARY KEY, fcalckeycolid BIGINT DEFAULT 0);
CREATE TABLE t_sca_halfprdstructentry (fentryid BIGINT PRIMARY KEY, fsubcalckeycolid BIGINT DEFAULT 0);
CREATE TABLE t_cad_mfgfee_report (fid BIGINT PRIMARY KEY, fprogress INT DEFAULT 0, fduration DECIMAL(23, 3));
CREATE TABLE t_meta_objecttyperef (fobjecttypeid VARCHAR(100), ftablename VARCHAR(100), ffieldname VARCHAR(100),
    frefobjecttypeid VARCHAR(100));
CREATE TABLE t_cad_costupestbish_cost (fid BIGINT);
CREATE TABLE t_cad_purprices (fid BIGINT PRIMARY KEY, fexpdate TIMESTAMP, fmodifytime TIMESTAMP, fmodifierid BIGINT);
CREATE TABLE t_cad_outsourceprice (fid BIGINT PRIMARY KEY, fexpdate TIMESTAMP, fmodifytime TIMESTAMP, fmodifierid BIGINT);
CREATE TABLE t_cad_resourceout (fid BIGINT PRIMARY KEY, fexpdate TIMESTAMP, fmodifytime TIMESTAMP, fmodifierid BIGINT);
