/*
 * Totals a batch of invoices: add runs once per invoice, merging its lines into items and its
 * taxes into taxes and appending its payments to tender. The cleanup methods run afterwards;
 * removeZeroItems must come before fixZeroQuantityItems, or items with neither quantity nor amount
 * get a quantity of 1 instead of being dropped.
 */
package ApAdapterLive;

import IntegratorDataObjects.XmlInvoice;
import IntegratorDataObjects.XmlLineItem;
import IntegratorDataObjects.XmlTax;
import IntegratorDataObjects.XmlTender;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/*
 * Folds cash-sale invoices into one summary: an ItemNode per item, account and taxability,
 * a TaxNode per taxing authority and the TenderNodes of the payments.
 */
public class SalesSummary
{

    public ArrayList items = new ArrayList();

    public ArrayList taxes = new ArrayList();

    public ArrayList tender = new ArrayList();

    public String taxCode;

    public void add(XmlInvoice invoice, String glDepartment)
    {
        // A null department adds nothing; otherwise its text is appended directly to each sales
        // account, e.g. account 4000 with department -01 gives 4000-01.
        if (glDepartment == null) {
            glDepartment = "";
        }
        List lineItems = invoice.getLineItems();
        for (int i = 0; i < lineItems.size(); i++) {
            XmlLineItem lineItem = (XmlLineItem) lineItems.get(i);
            // Taken from line items until a non-empty code is found; after that, no later invoice
            // changes it.
            if (taxCode == null || taxCode.isEmpty()) {
                taxCode = lineItem.getTaxCode();
            }
            // the item's texts without XML escapes, as the adapter writes an invoice's lines
            String code = ApAdapterLive_2.translateSpecial(lineItem.getItem());
            String account = ApAdapterLive_2.translateSpecial(lineItem.getSalesAccount()) + glDepartment;
            // Lines merge only when the item code, the account with its department, and the
            // taxability all match, so the same item sold both taxable and non-taxable stays two
            // nodes.
            ItemNode itemNode = findItem(code, account, lineItem.isTaxable());
            if (itemNode == null) {
                items.add(new ItemNode(invoice.getDateInvoiced(), code, ApAdapterLive_2.translateSpecial(lineItem.getDescription()),
                        lineItem.getQuantity(), lineItem.getLineTotal(), account, lineItem.isTaxable(),
                        ApAdapterLive_2.translateSpecial(lineItem.getSerialNumber()), lineItem.getVat1(), lineItem.getVat2(),
                        ApAdapterLive_2.translateSpecial(lineItem.getItemType())));
            } else {
                // A merged line adds only its quantity and total; e.g. 2 at 10.00, then -1 at
                // -5.00, leave quantity 1 and total 5.00.
                itemNode.quantity += lineItem.getQuantity();
                itemNode.total += lineItem.getLineTotal();
            }
        }

        List invoiceTaxes = invoice.getTaxes();
        for (int i = 0; i < invoiceTaxes.size(); i++) {
            XmlTax tax = (XmlTax) invoiceTaxes.get(i);
            TaxNode taxNode = null;
            // Searches linearly by taxing authority code; a new authority keeps the date and GL
            // account of the invoice that first brought it.
            for (int t = 0; t < taxes.size() && taxNode == null; t++) {
                if (((TaxNode) taxes.get(t)).code.equals(tax.getTaxingAuthorityCode())) {
                    taxNode = (TaxNode) taxes.get(t);
                }
            }
            if (taxNode == null) {
                taxes.add(new TaxNode(invoice.getDateInvoiced(), tax.getTaxingAuthorityCode(), tax.getTax(), tax.getGlAccountNumber()));
            } else {
                taxNode.total += tax.getTax();
            }
        }

        List tenders = invoice.getTendering().getTenders();
        for (int i = 0; i < tenders.size(); i++) {
            XmlTender xmlTender = (XmlTender) tenders.get(i);
            // Accounts-receivable tenders are skipped, and every other payment becomes its own
            // node, even when its code repeats.
            if (!xmlTender.isAccountsReceivable()) {
                addTenderNode(new TenderNode(invoice.getDateInvoiced(), xmlTender.getTenderCode(), xmlTender.getAmount(),
                        xmlTender.getGlAccountNumber(), xmlTender.getTenderDescription()));
            }
        }
    }

    private ItemNode findItem(String code, String account, boolean taxable)
    {
        for (int i = 0; i < items.size(); i++) {
            ItemNode itemNode = (ItemNode) items.get(i);
            if (itemNode.code.equals(code) && itemNode.salesAccount.equals(account) && itemNode.taxable == taxable) {
                return itemNode;
            }
        }
        return null;
    }

    public void addTenderNode(TenderNode tenderNode)
    {
        tender.add(tenderNode);
    }

    /**
     * The number of item lines the summary would hold with the passed invoice added.
     */
    public int getIncludedItemCount(XmlInvoice invoice)
    {
        // An upper bound that counts every line as new: 3 items plus an invoice of 2 lines that
        // would both merge still gives 5.
        return items.size() + invoice.getLineItems().size();
    }

    public int getItemCount()
    {
        return items.size();
    }

    public int getTaxesCount()
    {
        return taxes.size();
    }

    public int getTenderCount()
    {
        return tender.size();
    }

    /**
     * Removes the items whose sales cancelled out: no quantity and no amount left.
     */
    public void removeZeroItems()
    {
        for (Iterator i = items.iterator(); i.hasNext();) {
            ItemNode itemNode = (ItemNode) i.next();
            // A quantity under 0.0001 and an amount under half a cent count as zero, so +2 at 9.98
            // and -2 at -9.98 drop out.
            if (Math.abs(itemNode.quantity) < 0.0001 && Math.abs(itemNode.total) < 0.005) {
                i.remove();
            }
        }
    }

    /**
     * Gives an item with an amount but no quantity a quantity of one in the amount's direction.
     */
    public void fixZeroQuantityItems()
    {
        for (int i = 0; i < items.size(); i++) {
            ItemNode itemNode = (ItemNode) items.get(i);
            if (Math.abs(itemNode.quantity) < 0.0001) {
                // An amount of -5.00 gives -1, 5.00 gives 1, and 0 also gives 1.
                itemNode.quantity = itemNode.total < 0 ? -1 : 1;
            }
        }
    }

    public void removeZeroTaxes()
    {
        for (Iterator i = taxes.iterator(); i.hasNext();) {
            // Uses the same half-cent threshold as the items.
            if (Math.abs(((TaxNode) i.next()).total) < 0.005) {
                i.remove();
            }
        }
    }
}
