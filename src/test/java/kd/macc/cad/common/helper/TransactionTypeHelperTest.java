/*
 * Checks that TransactionTypeHelper offers the saved transaction types only through a production
 * org. `save` wraps Seed to return the new record's id.
 */
package kd.macc.cad.common.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;

import kd.bos.stub.MemoryStore;

public class TransactionTypeHelperTest {

    private static long save(String entity, Object... fieldValues) {
        return Seed.id(Seed.save(entity, fieldValues));
    }

    @Before
    public void setUp() {
        MemoryStore.clear();
    }

    /** Transaction types are offered only through a production org: the org itself or one related to it. */
    @Test
    public void transactionTypesOfProductionOrgs() {
        long org = MemoryStore.nextId();
        long factory = MemoryStore.nextId();
        long first = save("mpdm_transactproduct", "number", "T1");
        long second = save("mpdm_transactproduct", "number", "T2");
        // With no org structure saved yet, both an ordinary org and 0 get an empty set.
        assertTrue(TransactionTypeHelper.getTransTypeFilter(org).isEmpty());
        assertTrue(TransactionTypeHelper.getTransTypeFilter(0L).isEmpty());

        // factory is given view 04, and a relation links org's view 10 to it. After that, both org
        // and factory get every transaction type.
        save("bos_org_structure", "org", factory, "view", "04");
        save("bos_org_orgrelation", "fromorg", org, "fromviewtype", "10", "toorg", factory, "toviewtype", "04");
        assertEquals(new HashSet<>(Arrays.asList(first, second)), TransactionTypeHelper.getTransTypeFilter(org));
        assertEquals(new HashSet<>(Arrays.asList(first, second)), TransactionTypeHelper.getTransTypeFilter(factory));
    }
}
