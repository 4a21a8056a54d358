package com.torremex.www.alameedcoffee.items;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/** Branches around the user: all, those in check-in range, and the nearest one out of range. */
public class BranchesLocation {

    @SerializedName("Branches")
    @Expose
    private BranchesModel branches;

    public BranchesModel getBranches() {
        return branches;
    }

    /** The three groups of branches. */
    public static class BranchesModel {

        @SerializedName("AllBranches")
        @Expose
        private List<AllBranches> allBranches;
        @SerializedName("WithinTheRangeBranches")
        @Expose
        private List<WithinTheRangeBranch> withinTheRangeBranches;
        @SerializedName("OutSideTheRangeBranch")
        @Expose
        private OutSideTheRangeBranch outSideTheRangeBranch;

        public List<AllBranches> getAllBranches() {
            return allBranches;
        }

        public List<WithinTheRangeBranch> getWithinTheRangeBranches() {
            return withinTheRangeBranches;
        }

        public OutSideTheRangeBranch getOutSideTheRangeBranch() {
            return outSideTheRangeBranch;
        }
    }

    /** A branch: its id and name. */
    public static class Branch {

        @SerializedName("Id")
        @Expose
        private Integer id;
        @SerializedName("Name")
        @Expose
        private String name;

        public Integer getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }

    /** A branch of the brand. */
    public static class AllBranches extends Branch {
    }

    /** A branch close enough to check in. */
    public static class WithinTheRangeBranch extends Branch {
    }

    /** The nearest branch when none is in range. */
    public static class OutSideTheRangeBranch extends Branch {
    }
}
