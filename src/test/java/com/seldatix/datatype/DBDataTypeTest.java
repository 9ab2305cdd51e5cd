package com.seldatix.datatype;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DBDataTypeTest {

    /** A body type shown from its code turns back into that code when the label is saved, for women as for men. */
    @Test
    public void bodyTypeLabelsTurnBackIntoTheirCodes() {
        DBDataType types = new DBDataType();
        // All six codes 01 to 06 must survive code → label → code for both sexes; any code mapping
        // back differently fails.
        for (String code : new String[]{"01", "02", "03", "04", "05", "06"}) {
            assertEquals(code, types.getWomanBodTypCd(types.setWomanBodTypCd(code)));
            assertEquals(code, types.getManBodTypCd(types.setManBodTypCd(code)));
        }
    }
}
