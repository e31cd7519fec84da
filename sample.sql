-- Sample database of the README example (H2). Run on every new connection by the URL's INIT,
-- so it only creates what is missing and puts the sample rows back as they were.
CREATE TABLE IF NOT EXISTS dept (id INT PRIMARY KEY, name VARCHAR(30) NOT NULL, city VARCHAR(30));
CREATE TABLE IF NOT EXISTS emp (id INT PRIMARY KEY, name VARCHAR(30) NOT NULL, salary DECIMAL(10,2),
	dept_id INT REFERENCES dept(id));
MERGE INTO dept KEY(id) VALUES (1, 'Sales', 'Madrid'), (2, 'Research', NULL), (3, 'Support', 'Oviedo');
MERGE INTO emp KEY(id) VALUES (1, 'Ann', 3000, 1), (2, 'Bob', NULL, 1), (3, 'Carl', 2500, 2), (4, 'Dora', 1800, NULL);
