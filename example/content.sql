INSERT INTO library (title, base_url) VALUES ('Lungs', 'http://127.0.0.1:8000');
INSERT INTO item (list, group_no, item_no, title, image_name, folder_name) VALUES
  ('lvTest', 1, 1, 'Right lung, front view', 'Right Lung.png', 'Lungs'),
  ('lvTest', 1, 2, 'Left lung, front view', 'Left Lung.png', 'Lungs'),
  ('lvTest', 1, 3, 'Trachea and bronchi', 'Bronchi.png', 'Lungs'),
  ('lvTest1', 1, 1, 'Breathing in', 'Breathing In.png', 'Breathing'),
  ('lvTest1', 1, 2, 'Breathing out', 'Breathing Out.png', 'Breathing'),
  ('lvTest2', 1, 1, 'Alveoli', 'Alveoli.png', 'Airways');
INSERT INTO label (red, item_no, group_no, name, description) VALUES
  (10, 1, 1, 'Upper lobe', 'The top of the three lobes of the right lung.'),
  (61, 1, 1, 'Middle lobe', 'The small lobe between the horizontal and oblique fissures; only the right lung has it.'),
  (15, 2, 1, 'Lower lobe', 'The lobe below the oblique fissure of the left lung.');
