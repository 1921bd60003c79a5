/*
 * Collects the product ids that a details query asks for.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Play Billing's QueryProductDetailsParams: the products a query asks for. */
public class QueryProductDetailsParams {
    final List<Product> products;

    private QueryProductDetailsParams(List<Product> products) {
        this.products = products;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private List<Product> products = new ArrayList<Product>();

        public Builder setProductList(List<Product> productList) {
            products = new ArrayList<Product>(productList);
            return this;
        }

        public QueryProductDetailsParams build() {
            return new QueryProductDetailsParams(products);
        }
    }

    public static class Product {
        final String productId;

        private Product(String productId) {
            this.productId = productId;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static class Builder {
            private String productId;

            public Builder setProductId(String productId) {
                this.productId = productId;
                return this;
            }

            /** The catalogue holds one kind of product, so the type chooses nothing here. */
            public Builder setProductType(String productType) {
                return this;
            }

            /**
             * Play Billing throws when the id or type is unset; this stub checks neither.
             */
            public Product build() {
                return new Product(productId);
            }
        }
    }
}
