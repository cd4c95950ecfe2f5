/*
 * Holds fee data for one commName: a list of Fees, each with unpaid, total and period values and
 * its own list of SubFeesItems giving name, total and unpaid amounts per item. All amounts are
 * kept as strings, and the three types only nest, with no logic beyond getters and setters.
 */
package ax.cust.android.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * 费用名称
 */
public class FeesItems {
   /**
    * Starts empty, so getFees returns a list rather than null unless setFees(null) replaces it.
    */
   private List<Fees> fees = new ArrayList<>();
   private String commName;
    public List<Fees> getFees() {
        return fees;
    }

    public void setFees(List<Fees> fees) {
        this.fees = fees;
    }

    public String getCommName() {
        return commName;
    }

    public void setCommName(String commName) {
        this.commName = commName;
    }

    /**
     * An inner, non-static class, so creating one in code needs an enclosing FeesItems instance,
     * as in items.new Fees().
     */
    public class Fees{
        private String feesNotPayed;
        private String feesTotal;
        private String feesPeriod;
        private List<SubFeesItems> feesItems = new ArrayList<>();

        public String getFeesNotPayed() {
            return feesNotPayed;
        }

        public void setFeesNotPayed(String feesNotPayed) {
            this.feesNotPayed = feesNotPayed;
        }

        public String getFeesTotal() {
            return feesTotal;
        }

        public void setFeesTotal(String feesTotal) {
            this.feesTotal = feesTotal;
        }

        public String getFeesPeriod() {
            return feesPeriod;
        }

        public void setFeesPeriod(String feesPeriod) {
            this.feesPeriod = feesPeriod;
        }

        public List<SubFeesItems> getFeesItems() {
            return feesItems;
        }

        public void setFeesItems(List<SubFeesItems> feesItems) {
            this.feesItems = feesItems;
        }
    }

    /**
     * Also inner, so it too needs an enclosing FeesItems.
     */
    public class SubFeesItems{
        String name;
        String total;
        String notPayed;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getTotal() {
            return total;
        }

        public void setTotal(String total) {
            this.total = total;
        }

        public String getNotPayed() {
            return notPayed;
        }

        public void setNotPayed(String notPayed) {
            this.notPayed = notPayed;
        }
    }
}
