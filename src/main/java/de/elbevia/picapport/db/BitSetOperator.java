package de.elbevia.picapport.db;

import java.util.Arrays;
import java.util.BitSet;

import net.essc.util.GenLog;

/**
 * Combines the BitSets of a query. An instance holds the result in front of an open "(" and the
 * operator waiting for the group.
 */
public class BitSetOperator {

    public enum Operator {
        AND, OR, NOT
    }

    private final BitSet bits;
    private final Operator operator;

    public BitSetOperator(BitSet bits, Operator operator) {
        this.bits = bits;
        this.operator = operator;
    }

    /**
     * Combines the saved result with the result of the closed group.
     */
    public BitSet operateOn(BitSet groupBits) {
        return operateOn(bits, groupBits, operator);
    }

    /**
     * Combines current with operand and returns the new result. current null means "no result
     * yet": for AND and OR a copy of the operand becomes the result, for NOT the result is empty.
     * operand null means "no operand" (an empty group) and leaves current as it is. current is
     * changed in place; operand never is.
     */
    public static BitSet operateOn(BitSet current, BitSet operand, Operator op) {
        if (operand == null) {
            return current;
        }
        if (current == null) {
            return op == Operator.NOT ? new BitSet() : (BitSet) operand.clone();
        }
        switch (op) {
            case OR:
                current.or(operand);
                break;
            case NOT:
                current.andNot(operand);
                break;
            default:
                current.and(operand);
                break;
        }
        return current;
    }

    public static void log(Operator op, String query, Object... params) {
        GenLog.dumpMessage(op + " " + query + (params.length > 0 ? " " + Arrays.toString(params) : ""));
    }
}
