-- New standard version (11.0) of the example.
INSERT INTO Obj (Obj, ObjTyp, ObjTxt) VALUES ('Customer', 'F', 'form Customer' + CHAR(10) + 'field Name' + CHAR(10) + 'field Phone' + CHAR(10) + 'field Email');
INSERT INTO Obj (Obj, ObjTyp, ObjTxt) VALUES ('Order', 'F', 'form Order' + CHAR(10) + 'field Number' + CHAR(10) + 'field Date (required)' + CHAR(10) + 'field Total');
INSERT INTO Obj (Obj, ObjTyp, ObjTxt) VALUES ('xxOrder_Upd', 'T', 'on update Order' + CHAR(10) + 'set Total = NULL');
INSERT INTO Obj (Obj, ObjTyp, ObjTxt) VALUES ('Nightly', 'A', 'agent Nightly' + CHAR(10) + 'run at 02:00');
INSERT INTO Obj (Obj, ObjTyp, ObjTxt) VALUES ('Cleanup', 'S', 'script Cleanup');
INSERT INTO Obj (Obj, ObjTyp, ObjTxt) VALUES ('Approve', 'W', 'workflow Approve');
