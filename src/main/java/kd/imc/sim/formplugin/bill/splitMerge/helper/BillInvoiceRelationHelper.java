/*
 * Chains two sets of relations into one: original bill rows to merged bill rows, and merged bill
 * rows to invoice rows, become original bill rows to invoice rows. mergeRelation first indexes the
 * non-zero bill relations by merged row. It then spreads each invoice relation's amount, tax and
 * quantity over the original rows behind that merged row, and attaches each zero relation to an
 * invoice row of its merged bill. link builds every output relation, and share computes the
 * proportional parts.
 */
package kd.imc.sim.formplugin.bill.splitMerge.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.imc.bdm.common.dto.BillRelationDTO;

/**
 * 单据关系的串联
 */
public class BillInvoiceRelationHelper {

    /**
     * 把“原始单据→合并单据”和“合并单据→发票”的关系串成“原始单据→发票”的关系。
     * 合并单据的一行由多行原始明细合并而成时，每行发票明细的金额、税额和数量按原始明细所占的比例分摊，
     * 尾数计入最后一行；零单关系（pushZero，不指向明细）指向合并单据拆出的第一行发票明细，保留原金额。
     *
     * @param billRelations    原始单据到合并单据的关系
     * @param invoiceRelations 合并单据到发票的关系
     * @return 原始单据到发票的关系
     */
    public static List<BillRelationDTO> mergeRelation(List<BillRelationDTO> billRelations, List<BillRelationDTO> invoiceRelations) {
        // Keyed by the merged bill row (tDetailId), which is the value invoice relations carry as
        // sDetailId; zero relations are left out here and handled after the main loop.
        Map<Long, List<BillRelationDTO>> sourceMap = billRelations.stream()
                .filter(relation -> !relation.isPushZero()).collect(Collectors.groupingBy(BillRelationDTO::gettDetailId));
        List<BillRelationDTO> result = new ArrayList<>(invoiceRelations.size());
        for (BillRelationDTO invoiceRelation : invoiceRelations) {
            // An invoice relation whose merged row has no source rows gets an empty list and adds
            // nothing to the result.
            List<BillRelationDTO> sources = sourceMap.getOrDefault(invoiceRelation.getsDetailId(), new ArrayList<>(0));
            BigDecimal sumAmount = sources.stream().map(BillRelationDTO::getAmount).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal sumTax = sources.stream().map(BillRelationDTO::getTax).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal sumNum = sources.stream().map(relation -> zeroIfNull(relation.getNum())).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal restAmount = invoiceRelation.getAmount();
            BigDecimal restTax = invoiceRelation.getTax();
            BigDecimal restNum = zeroIfNull(invoiceRelation.getNum());
            for (int i = 0; i < sources.size(); i++) {
                BillRelationDTO source = sources.get(i);
                // Every row but the last takes its rounded share and the last takes what remains,
                // so the parts add up exactly to the invoice figures: amount 10.00 over sources 1,
                // 1 and 1 gives 3.33, 3.33 and 10.00 - 6.66 = 3.34.
                boolean last = i == sources.size() - 1;
                BigDecimal amount = last ? restAmount : share(invoiceRelation.getAmount(), source.getAmount(), sumAmount, 2);
                BigDecimal tax = last ? restTax : share(invoiceRelation.getTax(), source.getTax(), sumTax, 2);
                // Quantities are split at 10 decimal places rather than 2; a null quantity on
                // either side counts as zero.
                BigDecimal num = last ? restNum : share(zeroIfNull(invoiceRelation.getNum()), zeroIfNull(source.getNum()), sumNum, 10);
                restAmount = restAmount.subtract(amount);
                restTax = restTax.subtract(tax);
                restNum = restNum.subtract(num);
                result.add(link(source, invoiceRelation, amount, tax, num));
            }
        }
        for (BillRelationDTO zero : billRelations) {
            if (zero.isPushZero()) {
                // Only the first invoice relation whose source bill is the zero relation's merged
                // bill is used; when there is none, the zero relation is dropped from the result.
                invoiceRelations.stream().filter(relation -> relation.getsBillId().equals(zero.gettBillId())).findFirst()
                        .ifPresent(first -> result.add(link(zero, first, zero.getAmount(), zero.getTax(), zero.getNum())));
            }
        }
        return result;
    }

    /**
     * The source side (bill, number, row, org, zero flag) comes from source; the target side,
     * price, table and push type come from target.
     */
    private static BillRelationDTO link(BillRelationDTO source, BillRelationDTO target, BigDecimal amount, BigDecimal tax, BigDecimal num) {
        BillRelationDTO relation = new BillRelationDTO(source.getsBillId(), source.getsBillNo(), source.getsDetailId(),
                target.gettBillId(), target.gettBillNo(), target.gettDetailId(), amount, tax, num, target.getPrice(), target.gettTable());
        relation.setOrgId(source.getOrgId());
        relation.setPushZero(source.isPushZero());
        relation.setPushType(target.getPushType());
        return relation;
    }

    private static BigDecimal share(BigDecimal total, BigDecimal part, BigDecimal sum, int scale) {
        // A zero sum yields zero for every share, which leaves the whole figure to the last source
        // row in mergeRelation.
        return sum.signum() == 0 ? BigDecimal.ZERO : total.multiply(part).divide(sum, scale, RoundingMode.HALF_UP);
    }

    private static BigDecimal zeroIfNull(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
