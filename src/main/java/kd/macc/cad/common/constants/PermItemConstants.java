/*
 * Holds permission item ids as String constants; fields of an interface are implicitly public,
 * static and final.
 */
package kd.macc.cad.common.constants;

public interface PermItemConstants {
    String queryItem = "47150e89000000ac";
    String IMP = "4730fc9f000003ae";
    String EXP = "4730fc9f000004ae";
    String ALLOC = "80513208000000ac";
    String CONFIRM = "4730fc9f000000ad";
    String UNCONFIRM = "1GPB1I7J+IT0";
}
