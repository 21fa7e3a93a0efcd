/*
 * Stand-in for the company's distributor server, which cannot be had here. It answers every URL of
 * the app's res/values/strings.xml on http://localhost:8080 (the Madurai branch's server under
 * /mdu/), from data kept in memory and seeded below: a company per branch, a distributor in each,
 * their products, purchases of this month and a few sales. Posted sales are stored and show in the
 * next stock, report and totals.
 *
 * Start it with: java stubs/DistributorServer.java   (plain JDK, no libraries)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DistributorServer {
    public static final int PORT = 8080;
    private static final String MADURAI = "Madurai";
    private static final DateTimeFormatter REQUEST_DATE = DateTimeFormatter.ofPattern("yyyy-M-d");
    private static final Pattern JSON_FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*(?:\"([^\"]*)\"|([^,}\\s]+))");

    /** A sale or a purchase: who, what, when and how much. */
    private static class Movement {
        final String distributorId;
        final int productId;
        final LocalDate date;
        final BigDecimal quantity;

        Movement(String distributorId, int productId, LocalDate date, BigDecimal quantity) {
            this.distributorId = distributorId;
            this.productId = productId;
            this.date = date;
            this.quantity = quantity;
        }

        /** True for this distributor's movement within the dates, where given. */
        boolean of(String distributorId, LocalDate from, LocalDate to) {
            return this.distributorId.equals(distributorId)
                    && (from == null || !date.isBefore(from)) && (to == null || !date.isAfter(to));
        }
    }

    private static class Company {
        final String branch;
        /** Distributor id to {user name, password, name}. */
        final Map<String, String[]> distributors = new LinkedHashMap<>();
        final Map<Integer, String> products = new LinkedHashMap<>();
        final List<Movement> purchases = new ArrayList<>();
        final List<Movement> sales = new ArrayList<>();

        Company(String branch) {
            this.branch = branch;
        }
    }

    private final Map<String, Company> companies = new LinkedHashMap<>();
    private HttpServer server;

    public DistributorServer() {
        LocalDate firstOfMonth = LocalDate.now().withDayOfMonth(1);

        Company chennai = new Company("Chennai");
        chennai.distributors.put("1", new String[] {"kumar", "kumar123", "Kumar Agencies"});
        chennai.products.put(1, "Rice");
        chennai.products.put(2, "Wheat");
        chennai.products.put(3, "Sugar");
        chennai.purchases.add(new Movement("1", 1, firstOfMonth, new BigDecimal("100")));
        chennai.purchases.add(new Movement("1", 2, firstOfMonth, new BigDecimal("50")));
        chennai.purchases.add(new Movement("1", 3, firstOfMonth, new BigDecimal("40")));
        chennai.sales.add(new Movement("1", 1, firstOfMonth, new BigDecimal("10")));
        chennai.sales.add(new Movement("1", 2, firstOfMonth, new BigDecimal("5")));
        companies.put("sambash_chennai", chennai);

        Company madurai = new Company(MADURAI);
        madurai.distributors.put("2", new String[] {"murugan", "murugan123", "Murugan Stores"});
        madurai.products.put(1, "Jaggery");
        madurai.products.put(2, "Turmeric");
        madurai.purchases.add(new Movement("2", 1, firstOfMonth, new BigDecimal("80")));
        madurai.purchases.add(new Movement("2", 2, firstOfMonth, new BigDecimal("30")));
        madurai.sales.add(new Movement("2", 1, firstOfMonth, new BigDecimal("8")));
        companies.put("sambash_madurai", madurai);
    }

    public static void main(String[] args) throws IOException {
        new DistributorServer().start();
        System.out.println("Distributor server on http://localhost:" + PORT);
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean maduraiServer = path.startsWith("/mdu/");
        String name = path.substring(path.lastIndexOf('/') + 1);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> fields = name.equals("update_daily_sales") ? parseJson(body) : parseForm(body);

        String answer;
        if (name.equals("login") && !maduraiServer) {
            answer = login(fields.get("user_name"), fields.get("password"));
        } else {
            Company company = companies.get(fields.get("company_db"));
            String distributorId = fields.get("distributor_id");
            if (company == null || maduraiServer != company.branch.equals(MADURAI)
                    || !company.distributors.containsKey(distributorId)) {
                answer = "[]";
            } else {
                answer = answer(name, company, distributorId, fields);
            }
        }
        byte[] bytes = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", name.equals("update_daily_sales") ? "text/plain" : "application/json");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String login(String userName, String password) {
        for (Map.Entry<String, Company> company : companies.entrySet()) {
            for (Map.Entry<String, String[]> distributor : company.getValue().distributors.entrySet()) {
                String[] account = distributor.getValue();
                if (account[0].equals(userName) && account[1].equals(password)) {
                    return "[{" + pair("distributor_id", distributor.getKey()) + "," + pair("distributor_name", account[2])
                            + "," + pair("company_branch", company.getValue().branch) + "," + pair("company_db", company.getKey()) + "}]";
                }
            }
        }
        return "[]";
    }

    /** The answer of one URL, or null for a URL that this server does not have. */
    private String answer(String name, Company company, String distributorId, Map<String, String> fields) {
        List<String> rows = new ArrayList<>();
        switch (name) {
            case "get_distributor_product":
                for (Map.Entry<Integer, String> product : company.products.entrySet()) {
                    rows.add("\"product_id\":" + product.getKey() + "," + pair("product_name", product.getValue()));
                }
                break;
            case "get_distributor_sales":
                int productId = Integer.parseInt(fields.get("product_id"));
                if (company.products.containsKey(productId)) {
                    rows.add("\"product_id\":" + productId + ",\"stock\":" + number(stock(company, distributorId, productId)));
                }
                break;
            case "update_daily_sales":
                return updateDailySales(company, distributorId, fields);
            case "get_sales_report":
                LocalDate start = LocalDate.parse(fields.get("start_date"), REQUEST_DATE);
                LocalDate end = LocalDate.parse(fields.get("end_date"), REQUEST_DATE);
                List<Movement> sales = new ArrayList<>(company.sales);
                sales.sort((first, second) -> first.date.compareTo(second.date));
                for (Movement sale : sales) {
                    if (sale.of(distributorId, start, end)) {
                        rows.add(pair("product_name", company.products.get(sale.productId)) + ","
                                + pair("sales_date", sale.date.toString()) + ",\"sale_qty\":" + number(sale.quantity));
                    }
                }
                break;
            case "get_distributor_achievement":
            case "get_distributor_dashboard":
            case "get_distributor_purchase":
                LocalDate from = LocalDate.parse(fields.get("start_date"), REQUEST_DATE);
                LocalDate to = LocalDate.parse(fields.get("end_date"), REQUEST_DATE);
                boolean purchase = name.equals("get_distributor_purchase");
                for (Map.Entry<Integer, String> product : company.products.entrySet()) {
                    BigDecimal quantity = total(purchase ? company.purchases : company.sales, distributorId, product.getKey(), from, to);
                    String row = pair("product_name", product.getValue()) + ",\"" + (purchase ? "purchase_qty" : "sale_qty") + "\":" + number(quantity);
                    if (name.equals("get_distributor_dashboard")) {
                        rows.add(row + ",\"stock\":" + number(stock(company, distributorId, product.getKey())));
                    } else if (quantity.signum() > 0) {
                        rows.add(row);
                    }
                }
                break;
            default:
                return null;
        }
        return rows.isEmpty() ? "[]" : "[{" + String.join("},{", rows) + "}]";
    }

    private String updateDailySales(Company company, String distributorId, Map<String, String> fields) {
        int productId;
        try {
            productId = Integer.parseInt(fields.get("product_id"));
        } catch (NumberFormatException e) {
            productId = 0;
        }
        if (!company.products.containsKey(productId)) {
            return "Unknown product";
        }
        BigDecimal quantity;
        try {
            quantity = new BigDecimal(fields.get("sale_qty"));
        } catch (RuntimeException e) {
            quantity = BigDecimal.ZERO;
        }
        if (quantity.signum() <= 0) {
            return "Sale quantity must be a positive number";
        }
        LocalDate salesDate;
        try {
            salesDate = LocalDate.parse(fields.get("sales_date"), REQUEST_DATE);
        } catch (RuntimeException e) {
            return "Sales date must be yyyy-M-d";
        }
        company.sales.add(new Movement(distributorId, productId, salesDate, quantity));
        return "Sales updated";
    }

    /** The quantity of one product's movements of one distributor, within the dates where given. */
    private static BigDecimal total(List<Movement> movements, String distributorId, int productId, LocalDate from, LocalDate to) {
        BigDecimal total = BigDecimal.ZERO;
        for (Movement movement : movements) {
            if (movement.productId == productId && movement.of(distributorId, from, to)) {
                total = total.add(movement.quantity);
            }
        }
        return total;
    }

    /** Stock of a product: the distributor's purchases of it less the sales. */
    private static BigDecimal stock(Company company, String distributorId, int productId) {
        return total(company.purchases, distributorId, productId, null, null)
                .subtract(total(company.sales, distributorId, productId, null, null));
    }

    private static String number(BigDecimal value) {
        return value.signum() == 0 ? "0" : value.stripTrailingZeros().toPlainString();
    }

    private static String pair(String key, String value) {
        return "\"" + key + "\":\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String field : body.split("&")) {
            int equals = field.indexOf('=');
            if (equals > 0) {
                fields.put(URLDecoder.decode(field.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(field.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    /** The fields of a flat JSON object, as the app's JSONObject writes it. */
    private static Map<String, String> parseJson(String body) {
        Map<String, String> fields = new HashMap<>();
        Matcher matcher = JSON_FIELD.matcher(body);
        while (matcher.find()) {
            fields.put(matcher.group(1), matcher.group(2) != null ? matcher.group(2) : matcher.group(3));
        }
        return fields;
    }
}
