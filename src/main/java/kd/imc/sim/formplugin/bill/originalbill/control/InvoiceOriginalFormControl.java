/*
 * Validates the traveler rows of a passenger transport bill by throwing KDBizException at the
 * first failing check. One method checks that traveler rows exist when there are goods items and
 * that each row has its required fields. The other checks each row's transport type and the seat
 * level those types require.
 */
package kd.imc.sim.formplugin.bill.originalbill.control;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;

/**
 * 原始单据旅客运输服务（E09）的出行信息校验：出行人（travelers 分录：traveler 出行人、traveldate 出行日期、
 * startplace 出发地、endplace 到达地、transporttype 交通工具类型、seatlevel 等级）
 */
public class InvoiceOriginalFormControl {

    /**
     * 交通工具类型：1 飞机、2 火车、3 长途汽车、4 公共交通、5 出租车、6 汽车、7 船舶、9 其他
     */
    private static final List<String> TRANSPORT_TYPES = Arrays.asList("1", "2", "3", "4", "5", "6", "7", "9");

    /**
     * 有商品明细时出行信息必填，每个出行人须有姓名、出行日期、出发地和到达地
     */
    public static void dealCheckTravelerItemMethod(String billNo, DynamicObjectCollection items, DynamicObjectCollection travelers) {
        // With no goods items, an empty traveler list is allowed.
        if (!items.isEmpty() && travelers.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据编号：%s，旅客运输服务的出行信息不能为空",
                    "InvoiceOriginalFormControl_0", "imc-sim-formplugin"), billNo));
        }
        // Rows are checked in order, and the first incomplete row stops the check.
        for (int i = 0; i < travelers.size(); i++) {
            DynamicObject traveler = travelers.get(i);
            if (StringUtils.isBlank(traveler.getString("traveler")) || traveler.getDate("traveldate") == null
                    || StringUtils.isBlank(traveler.getString("startplace")) || StringUtils.isBlank(traveler.getString("endplace"))) {
                // i + 1 gives the 1-based row number shown to the user.
                throw new KDBizException(String.format(ResManager.loadKDString("单据编号：%1$s，第%2$s行出行信息的出行人、出行日期、出发地、到达地不能为空",
                        "InvoiceOriginalFormControl_1", "imc-sim-formplugin"), billNo, i + 1));
            }
        }
    }

    /**
     * 交通工具类型须为已知类型；飞机、火车、船舶须填等级
     */
    public static void dealCheckTransportTypeMethod(DynamicObjectCollection travelers) {
        for (int i = 0; i < travelers.size(); i++) {
            String transportType = travelers.get(i).getString("transporttype");
            // A blank or unknown type fails here, including the unused code "8".
            if (!TRANSPORT_TYPES.contains(transportType)) {
                throw new KDBizException(String.format(ResManager.loadKDString("第%1$s行出行信息的交通工具类型[%2$s]不正确",
                        "InvoiceOriginalFormControl_2", "imc-sim-formplugin"), i + 1, transportType));
            }
            // Plane, train and ship ("1", "2", "7") need a seat level; other types may leave it
            // blank.
            if (Arrays.asList("1", "2", "7").contains(transportType) && StringUtils.isBlank(travelers.get(i).getString("seatlevel"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("第%s行出行信息的等级不能为空",
                        "InvoiceOriginalFormControl_3", "imc-sim-formplugin"), i + 1));
            }
        }
    }
}
